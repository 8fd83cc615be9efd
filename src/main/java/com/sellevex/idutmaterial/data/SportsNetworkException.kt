/*
 * Signals that the sports platform is temporarily unavailable, with a fixed message.
 */
package com.sellevex.idutmaterial.data

class SportsNetworkException : Exception("体育平台暂时不可用")
