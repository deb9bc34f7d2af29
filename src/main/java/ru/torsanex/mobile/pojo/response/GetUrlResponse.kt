/*
 * Response carrying a single url string alongside the base error fields.
 */
package ru.torsanex.mobile.pojo.response

class GetUrlResponse(val url: String) : BaseResponse()
