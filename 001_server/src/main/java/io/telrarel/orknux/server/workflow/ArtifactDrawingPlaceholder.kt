// PLACEHOLDER until ArtifactDrawing joins the build with the design images
package io.telrarel.orknux.server.workflow

/** How a picture was drawn; no artifact in the build carries one yet. */
class ArtifactDrawing
