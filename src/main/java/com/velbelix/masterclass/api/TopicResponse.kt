/*
 * The API result whose data field holds one Topic, or null when none was read.
 */
package com.velbelix.masterclass.api

import com.velbelix.masterclass.model.Topic

class TopicResponse : ApiResult() {
    var data: Topic? = null
}
