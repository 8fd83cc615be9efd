/*
 * Exception with a fixed message asking for a sports-platform login.
 */
package com.sellevex.idutmaterial.data

class SportsSessionMissingException : Exception("需要登录体育平台")
