/*
 * Filter choices whose properties map each filter level to a numeric tag and to Russian interface
 * labels, with NO_FILTER getting -1 or empty strings.
 */
package belvarel.vitaly.zakonorujie.enums

import java.io.Serializable

enum class ContentFilterEnum: Serializable {
    NO_FILTER, CHAPTER, PART, GLOBAL_PART;

    /**
     * Values rise from 1 for CHAPTER to 3 for GLOBAL_PART, and NO_FILTER gets -1 through the else
     * branch.
     */
    val enumTag: Int
        get() {
            return when(this){
                CHAPTER -> 1
                PART -> 2
                GLOBAL_PART -> 3
                else -> -1
            }
        }

    val filterTag: String
        get(){
            return when(this){
                CHAPTER -> "Фильтр глав"
                PART -> "Фильтр разделов"
                GLOBAL_PART -> "Фильтр частей"
                else -> ""
            }
        }

    val firstPositionTag: String
        get(){
            return when(this){
                CHAPTER -> "Все главы"
                PART -> "Все разделы"
                GLOBAL_PART -> "Все части"
                else -> ""
            }
        }

    /**
     * Names the items one level below the filtered one, in the plural here and the singular in
     * smallOneNameTag; for example, CHAPTER gives the plural for articles.
     */
    val smallNameTag: String
        get(){
            return when(this){
                CHAPTER -> "Статьи"
                PART -> "Главы"
                GLOBAL_PART -> "Разделы"
                else -> ""
            }
        }

    val smallOneNameTag: String
        get(){
            return when(this){
                CHAPTER -> "Статья"
                PART -> "Глава"
                GLOBAL_PART -> "Раздел"
                else -> ""
            }
        }


}
