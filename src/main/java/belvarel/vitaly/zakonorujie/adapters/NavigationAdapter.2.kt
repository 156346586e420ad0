package belvarel.vitaly.zakonorujie.adapters

import belvarel.vitaly.zakonorujie.classes.NavigationClass
import belvarel.vitaly.zakonorujie.enums.NavigationEnum

fun getNavigationItems(): MutableList<NavigationClass> {

    val result = mutableListOf<NavigationClass>()
    // The same separator instance is added twice below, and separators and headers all share id 0.
    val nc: NavigationClass = NavigationClass(0, "", NavigationEnum.LINE)

    result += NavigationClass(0, "Основное", NavigationEnum.HEAD);
    result += NavigationClass(1, "ОГЛАВЛЕНИЕ");
    result += NavigationClass(2, "ИЗБРАННОЕ");
    result += NavigationClass(3, "ИСТОРИЯ");
    result += nc;

    result += NavigationClass(0, "Дополнительно", NavigationEnum.HEAD);
    result += NavigationClass(4, "ПОИСК");
    result += NavigationClass(5, "ПОЛЕЗНЫЕ ДОКУМЕНТЫ");
    result += NavigationClass(6, "МОИ ЗАМЕТКИ");
    result += NavigationClass(7, "ПОСЛЕДНИЕ ИЗМЕНЕНИЯ");
    result += nc;

    // Entries after the second separator use negative ids, which keeps them apart from the
    // positive ids above.
    result += NavigationClass(-1, "Настройки");
    result += NavigationClass(-2, "Оценить приложение");
    result += NavigationClass(-3, "Все приложения автора");
    result += NavigationClass(-4, "Версия без рекламы");

    return result
}
