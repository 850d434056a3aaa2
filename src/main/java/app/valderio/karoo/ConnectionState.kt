/*
 * Connection status the extension reports after trying to reach the weather server.
 */
package app.valderio.karoo

enum class ConnectionState { CONNECTED, NO_PHONE, NO_INTERNET }
