package belvarel.vitaly.zakonorujie.classes

import belvarel.vitaly.zakonorujie.enums.NavigationEnum

/**
 * A row of the navigation drawer; number tells the entries apart and picks their icon.
 */
class NavigationClass(
        val number: Int,
        val name: String,
        val navigationEnum: NavigationEnum = NavigationEnum.REGULAR)
