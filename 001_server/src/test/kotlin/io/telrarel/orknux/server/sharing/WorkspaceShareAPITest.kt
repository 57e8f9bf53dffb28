package io.telrarel.orknux.server.sharing

import io.telrarel.orknux.server.model.ModelSpringTest
import io.telrarel.orknux.server.model.ModelTestSupport.chatModel
import io.telrarel.orknux.server.model.ModelTestSupport.data
import io.telrarel.orknux.server.model.ModelTestSupport.workspace
import kotlin.test.Test
import kotlin.test.assertEquals

/** A variable catalog and a model provider lent to another workspace, listed by both sides, then taken back. */
class WorkspaceShareAPITest : ModelSpringTest() {

    @Test
    fun `a catalog and a provider are lent, listed on both sides and taken back`() {
        val owner = workspace(graphql)
        val grantee = workspace(graphql)
        val catalog = (data(graphql, "mutation(\$w: ID!) { createVariableCatalog(workspaceId: \$w, name: \"Shared keys\") { id } }", mapOf("w" to owner))["createVariableCatalog"] as Map<*, *>)["id"]
        // chatModel leaves the owner with exactly one provider, which single() checks. The
        // assertions below take its name as Local and its model as Tiny.
        chatModel(graphql, owner)
        val provider = ((data(graphql, "query(\$w: ID!) { modelProviders(workspaceId: \$w) { id } }", mapOf("w" to owner))["modelProviders"] as List<*>).single() as Map<*, *>)["id"]

        val share = "mutation(\$in: ShareInput!) { shareWithWorkspace(input: \$in) { id grant } }"
        val lent = data(graphql, share, mapOf("in" to mapOf("workspaceId" to owner, "granteeWorkspaceId" to grantee, "kind" to "VARIABLE_CATALOG", "componentId" to catalog)))["shareWithWorkspace"] as Map<*, *>
        // The grant of a share is "share:" followed by the component id.
        assertEquals("share:$catalog", lent["grant"])
        data(graphql, share, mapOf("in" to mapOf("workspaceId" to owner, "granteeWorkspaceId" to grantee, "kind" to "MODEL_PROVIDER", "componentId" to provider)))

        val given = "query(\$w: ID!) { workspaceSharesGiven(workspaceId: \$w) { id kind componentName granteeWorkspaceId } }"
        // Only kind and componentName are compared because ids change from run to run. The two
        // shares are expected in the order they were made.
        assertEquals<List<Any?>>(listOf(mapOf("kind" to "VARIABLE_CATALOG", "componentName" to "Shared keys"), mapOf("kind" to "MODEL_PROVIDER", "componentName" to "Local")),
            (data(graphql, given, mapOf("w" to owner))["workspaceSharesGiven"] as List<*>).map { (it as Map<*, *>).filterKeys { k -> k == "kind" || k == "componentName" } })
        val received = data(graphql, "query(\$w: ID!) { workspaceSharesReceived(workspaceId: \$w) { ownerWorkspaceId } sharedModels(workspaceId: \$w) { name } }", mapOf("w" to grantee))
        // Ids are compared as strings because GraphQL returns ID values as strings.
        assertEquals(listOf(owner.toString(), owner.toString()), (received["workspaceSharesReceived"] as List<*>).map { (it as Map<*, *>)["ownerWorkspaceId"] })
        // Lending the provider makes its models visible in the grantee workspace.
        assertEquals(listOf(mapOf("name" to "Tiny")), received["sharedModels"])

        (data(graphql, given, mapOf("w" to owner))["workspaceSharesGiven"] as List<*>).forEach {
            // Shares are removed from the owner's side, yet the grantee's received list must end
            // up empty too.
            assertEquals(true, data(graphql, "mutation(\$id: ID!) { removeWorkspaceShare(id: \$id) }", mapOf("id" to (it as Map<*, *>)["id"]))["removeWorkspaceShare"])
        }
        assertEquals(emptyList<Any>(), data(graphql, "query(\$w: ID!) { workspaceSharesReceived(workspaceId: \$w) { id } }", mapOf("w" to grantee))["workspaceSharesReceived"])
    }
}
