/*
 * Sorts posts newest first, comparing b's createdAtSec against a's.
 */
package social.tbone.bridge

private class FacebookHtmlParserParsePagePluginHtmlSortComparator : Comparator<FacebookPostData> {
    override fun compare(a: FacebookPostData, b: FacebookPostData): Int =
        compareValues(b.createdAtSec, a.createdAtSec)
}
