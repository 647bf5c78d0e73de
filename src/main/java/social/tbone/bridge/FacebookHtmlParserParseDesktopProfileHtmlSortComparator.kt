/*
 * Orders posts by createdAtSec, newest first, by swapping the arguments.
 */
package social.tbone.bridge

private class FacebookHtmlParserParseDesktopProfileHtmlSortComparator : Comparator<FacebookPostData> {
    override fun compare(a: FacebookPostData, b: FacebookPostData): Int =
        compareValues(b.createdAtSec, a.createdAtSec)
}
