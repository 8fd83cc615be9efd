/*
 * Exception signalling that the user must log in first.
 */
package com.sellevex.idutmaterial.data

class MessageAuthMissingException : Exception("需要先登录")
