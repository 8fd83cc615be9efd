/*
 * Exception signalling that the message service could not be reached.
 */
package com.sellevex.idutmaterial.data

class MessageNetworkException : Exception("消息服务暂时不可用")
