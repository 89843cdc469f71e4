/*
 * Wraps ApiRequest.newBuilder and builds a request that carries one key/value parameter on top of
 * the builder's path.
 */
package common.tools.support.helper

import com.velbelix.masterclass.api.ApiRequest

/**
 * Builds a request of one param on a path.
 */
object ApiHelper {

    fun newBuilder(path: String) = ApiRequest.newBuilder(path)

    /**
     * The param is added to the given builder itself before build.
     */
    fun buildRequest(key: String, value: String, builder: ApiRequest.Builder) = builder.param(key, value).build()
}
