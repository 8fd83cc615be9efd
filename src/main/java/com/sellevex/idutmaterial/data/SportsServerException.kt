/*
 * Exception type with a fixed message and no fields or cause.
 */
package com.sellevex.idutmaterial.data

class SportsServerException : Exception("")
