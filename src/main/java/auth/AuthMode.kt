package auth

/** How an employee identifies himself: by card, by face, without identification, or not set. */
enum class AuthMode { EMPTY, CARD, RECOG, NO_AUTH }
