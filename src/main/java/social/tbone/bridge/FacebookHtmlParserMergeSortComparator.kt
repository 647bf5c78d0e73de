/*
 * Orders posts newest first by descending createdAtSec.
 */
package social.tbone.bridge

private class FacebookHtmlParserMergeSortComparator : Comparator<FacebookPostData> {
    override fun compare(a: FacebookPostData, b: FacebookPostData): Int =
        compareValues(b.createdAtSec, a.createdAtSec)
}
