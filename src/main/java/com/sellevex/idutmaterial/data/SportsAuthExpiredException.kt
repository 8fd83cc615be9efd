/*
 * Signals an expired sports-platform login; strong defaults to true.
 */
package com.sellevex.idutmaterial.data

class SportsAuthExpiredException(val strong: Boolean = true) : Exception("体育平台登录已过期")
