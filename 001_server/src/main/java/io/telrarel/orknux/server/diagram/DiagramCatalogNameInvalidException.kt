package io.telrarel.orknux.server.diagram

/** The supplied catalog name is blank or over the catalog name limit. */
class DiagramCatalogNameInvalidException :
    RuntimeException("A diagram catalog needs a name, 120 characters at most")
