/*
 * Four content kinds, GLOBAL_PART, PART, CHAPTER and ARTICLE, with no behavior.
 */
package belvarel.vitaly.zakonorujie.enums

enum class ContentEnum{
    GLOBAL_PART, PART, CHAPTER, ARTICLE
}
