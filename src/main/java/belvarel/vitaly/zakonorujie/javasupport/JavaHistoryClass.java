package belvarel.vitaly.zakonorujie.javasupport;

import java.util.Date;

/**
 * A history entry in its old stored form. checkOldHistory reads the old list with Gson, which
 * fills these fields by name.
 */
public class JavaHistoryClass {
    public String guid;
    public Date dateView;
}
