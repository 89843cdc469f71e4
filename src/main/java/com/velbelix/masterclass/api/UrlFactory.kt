/*
 * Builds the query parameters and HTTPS URL for an ApiRequest. allParams fills the shared
 * ApiRequest.commonParams cache while it is null, then adds the account token and, for GET
 * requests only, the request's own params. buildUrl either returns a preset url or joins the host
 * root, the path and those parameters.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.AppSettings
import com.velbelix.masterclass.FrappuccinoApp
import com.velbelix.masterclass.account.AccountInfo
import com.velbelix.masterclass.account.AccountManager
import okhttp3.HttpUrl

private val config = OnlineApiConfig

fun ApiRequest.allParams(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    // Platform, language, app and version values are gathered only while the shared cache is null,
    // so later calls reuse the first result.
    if (ApiRequest.commonParams == null) {
        val commonParams = mutableMapOf<String, String>()
        AppSettings.appInfo.let {
            commonParams["platform"] = it.platform()
            commonParams["hl"] = it.language()
            it.appId()?.let { commonParams["app_id"] = it }
            it.publicationId()?.let { commonParams["publication_id"] = it.toInt().toString() }
        }
        val app = FrappuccinoApp.getApp()
        try {
            app.packageManager.getPackageInfo(app.packageName, 0).let {
                commonParams["vc"] = it.versionCode.toString()
                commonParams["vn"] = it.versionName
                commonParams["v"] = it.versionName
            }
        } catch (e: Exception) {
            // Version parameters are left out when the package info is unavailable
        }
        ApiRequest.commonParams = commonParams
    }
    map.putAll(ApiRequest.commonParams ?: emptyMap())

    // The token is skipped for anonymous requests or when no account is present, and keys added
    // below replace common ones with the same name.
    val account: AccountInfo? = AccountManager.instance.account.value
    account?.token
        ?.takeUnless { isAnonymous }
        ?.let { map["token"] = it }
    // Params of requests other than GET are not added to the query here.
    params
        ?.takeIf { method == Method.GET }
        ?.let { map.putAll(it) }
    return map
}

fun ApiRequest.buildUrl(): String {
    // A preset url is returned as is, with no common params, token or query appended.
    if (url != null) {
        return url!!
    }
    val builder = HttpUrl.Builder().run {
        scheme("https")
        val hostRoot = host.root
        host(hostRoot)
        // One leading slash is dropped, so "/v2/note.events" becomes the segments "v2" and
        // "note.events".
        val segment = path[0].takeIf { it == '/' }?.let { path.substring(1) } ?: path
        addPathSegments(segment)
        this
    }

    allParams().forEach {
        builder.addQueryParameter(it.key, it.value)
    }
    return builder.build().toString()
}

@JvmName("buildUrlOf")
fun buildUrl(request: ApiRequest): String = request.buildUrl()

val Host.root: String
    get() = config.hostRoot(this)
