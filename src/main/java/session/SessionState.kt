package session

/** The identification mode the current session runs in. */
typealias SessionState = auth.AuthMode
