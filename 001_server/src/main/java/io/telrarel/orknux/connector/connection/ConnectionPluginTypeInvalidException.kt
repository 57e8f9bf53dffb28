package io.telrarel.orknux.connector.connection

/** A plugin connection names its type as `plugin/type`; other types take none. */
class ConnectionPluginTypeInvalidException(val pluginType: String?) :
    RuntimeException("\"${pluginType.orEmpty()}\" is not a plugin connection type: a plugin connection names one as plugin/type, and other connections none.")
