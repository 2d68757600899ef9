/*
 * Serializable model of a commit record: a hash, nested details holding the message and the
 * author's name and date, and an optional account login.
 */
package about

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName renames only the class descriptor, not the JSON keys, which still come from the
 * property names.
 */
@Serializable
@SerialName("app.torritor.ui.preferences.about.GitHubCommit")
data class GitHubCommit(
    val sha: String,
    val commit: CommitDetails,
    val author: Author? = null
) {
    @Serializable
    @SerialName("app.torritor.ui.preferences.about.GitHubCommit.CommitDetails")
    data class CommitDetails(
        val message: String,
        val author: CommitAuthor
    )

    @Serializable
    @SerialName("app.torritor.ui.preferences.about.GitHubCommit.CommitAuthor")
    data class CommitAuthor(
        val name: String,
        val date: String
    )

    @Serializable
    @SerialName("app.torritor.ui.preferences.about.GitHubCommit.Author")
    data class Author(val login: String)
}
