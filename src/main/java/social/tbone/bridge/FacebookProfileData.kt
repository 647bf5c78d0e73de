/*
 * Holds one profile's canonical URL, name, optional page id and media, and its posts.
 */
package social.tbone.bridge

data class FacebookProfileData(
    val canonicalUrl: String,
    val pageId: String? = null,
    val name: String,
    val bio: String = "",
    val avatarUrl: String? = null,
    val bannerUrl: String? = null,
    val posts: List<FacebookPostData> = emptyList(),
)
