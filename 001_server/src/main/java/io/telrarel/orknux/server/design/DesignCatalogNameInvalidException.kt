package io.telrarel.orknux.server.design

/** The supplied catalog name is blank or over the catalog name limit. */
class DesignCatalogNameInvalidException :
    RuntimeException("A catalog needs a name, ${DesignCatalogs.NAME_LENGTH} characters at most")
