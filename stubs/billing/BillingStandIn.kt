// Stand-in for the payment app (WeChat Pay), which cannot run here: it answers a payment request
// as the app would, through a PayResp on the main thread. It answers unpaid; only a test may set
// answerPaid to have it answer paid. It grants nothing on the server.
package com.velbelix.masterclass.stub.billing

import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

object BillingStandIn {

    /** Set only by tests. */
    @Volatile
    var answerPaid = false

    /**
     * Unlike WeChat's IWXAPI.sendReq, which answers through the app's callback activity, this
     * posts the answer to onResp.
     */
    fun sendReq(req: PayReq, onResp: (PayResp) -> Unit) {
        val resp = PayResp().apply {
            prepayId = req.prepayId
            extData = req.extData
            if (answerPaid) {
                errCode = BaseResp.ErrCode.ERR_OK
            } else {
                errCode = BaseResp.ErrCode.ERR_COMM
                errStr = "未能完成支付：此处没有可用的微信支付"
            }
        }
        Handler(Looper.getMainLooper()).post { onResp(resp) }
    }
}
