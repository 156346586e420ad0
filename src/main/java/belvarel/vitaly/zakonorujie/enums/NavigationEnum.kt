/*
 * Three navigation item kinds, HEAD, REGULAR and LINE, with no behavior.
 */
package belvarel.vitaly.zakonorujie.enums

enum class NavigationEnum {
    HEAD, REGULAR, LINE
}
