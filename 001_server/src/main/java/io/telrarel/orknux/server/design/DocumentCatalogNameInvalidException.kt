package io.telrarel.orknux.server.design

/** The supplied catalog name is blank or over the catalog name limit. */
class DocumentCatalogNameInvalidException :
    RuntimeException("A document catalog needs a name, 120 characters at most")
