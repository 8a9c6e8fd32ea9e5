/*
 * Subclass of SessionRequest with no members of its own, carrying the same fields under a separate
 * type.
 */
package com.telvolor.android.livesdk;

class RawSessionRequest extends SessionRequest {}
