/*
 * Polls the server for the outcome of one payment and reports it through a GamePayCallBack. run()
 * first fixes the timing policy, either from the static Global values or from a pollPolicyQuery
 * that falls back to cached and built-in values, and then starts the first check. Each check runs
 * the status query on a fresh worker thread and posts CHECK_PAY_RESULT_RESULT to a main-looper
 * Handler. The Handler classifies the stored PayStatusBean and either fires one ending callback or
 * schedules CHECK_PAY_RESULT again after interval seconds. stopPoll sets a flag and drops queued
 * messages to end the loop.
 */
package com.zalmevik.hitvgame.sdk.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalmevik.hitvgame.sdk.callback.GamePayCallBack;
import com.zalmevik.hitvgame.sdk.global.Global;
import com.zalmevik.hitvganme.sdk.net.PaymentDao;
import com.zalmevik.hitvganme.sdk.net.PollPolicyReply;

import java.util.HashMap;

public class CheckPollResultExecutor extends Thread {

    private final String TAG = CheckPollResultExecutor.class.getSimpleName();
    
    private static final int CHECK_PAY_RESULT = 0x3e9;
    private static final int CHECK_PAY_RESULT_RESULT = 0x3ea;

    private int delay = 5;
    /**
     * Interval is in seconds and is multiplied by 1000 when re-posting, so 3 waits 3000 ms. These
     * values hold until run() replaces them.
     */
    private int interval = 3;
    private int maxTimes = 50;

    /**
     * One error count shared by every error branch. Query errors, failed requests and null replies
     * give up after 5, while unpaid non-waiting statuses give up after maxTimes.
     */
    private int wrongNum = 0;
    /**
     * Counts waiting and QR-scan replies. With maxTimes 50, the 51st such reply ends polling with
     * 10003, after roughly 150 s at interval 3.
     */
    private int pollNum = 0;
    
    private String pollArriveMaxText = "未查询到支付结果，是否继续等待";

    private int mFlowType;
    private String mTradeNo;
    private String mSubTradeNo;

    /**
     * Set by stopPoll and checked in the handler, so a result that arrives after stopping
     * schedules no further checks.
     */
    private boolean mStopHandler;

    private Intent intent;

    private PollPolicyReply mPollPolicyReply;
    /**
     * The worker thread in checkPayResult writes this and the handler reads it on
     * CHECK_PAY_RESULT_RESULT. Each check overwrites the previous reply.
     */
    private PayStatusBean mPollOrderQueryResult;

    private GamePayCallBack mCallBack;
    private PaymentDao mPaymentDao;

    /**
     * Bound to the main looper, so result handling and every callback run on the UI thread,
     * whichever thread posted the message.
     */
    private Handler cHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Checked before every message until stopPoll. When offline, polling ends with code
            // 10006 and nothing further is scheduled.
            if(!mStopHandler && !PayUtil.isNetworkAvailable(Global.sdkApp)){
            	if(mCallBack!=null)mCallBack.onFailure("net is not available",10006);
            	return;
            }
            
            switch (msg.what) {
            case CHECK_PAY_RESULT: {
                PayLog.d(TAG, "mStopHandler = " + mStopHandler);

                if (!mStopHandler) {
                    PayLog.d(TAG, "CHECK_PAY_RESULT===");
                    checkPayResult();
                }

            }
                break;
            
            // Cases are tried in order: query error, paid, waiting or QR scan, other status,
            // failed request, null reply. Each case either calls back once and stops or
            // reschedules a check.
            case CHECK_PAY_RESULT_RESULT: {
                if (!mStopHandler) {
                    if (mPollOrderQueryResult != null) {
                        PayLog.d(TAG, "mPollOrderQueryResult ="+mPollOrderQueryResult.toString());
                        /*
                         * error when poll order query
                         */
                        if (mPollOrderQueryResult.errordesc != null) {
                            
                            PayLog.d(TAG, "mPollOrderQueryResult.getErrorInfo() != null:"+mPollOrderQueryResult.errordesc);
                            
                            // Errors 1 to 5 reschedule, and the sixth reports 10005 and ends
                            // polling.
                            wrongNum++;
                            if (wrongNum > 5) {
                                if (mCallBack != null){
                                	mCallBack.onFailure("pay fail:"+mPollOrderQueryResult.errordesc, 10005);
                                }
                            } else {
                                cHandler.sendEmptyMessageDelayed(CHECK_PAY_RESULT, interval * 1000);
                            }

                            break;
                        }
                        /*
                         * request success
                         */
                        if (mPollOrderQueryResult.isSuccess()) {
                        	/*
                             * pay success
                             */
                            if (mPollOrderQueryResult.isPaySuccess()) {

                                if (mCallBack != null) {
                                 	mCallBack.onSuccess("pay success", 10000);
                                }
                                
                                break;
                            }
                            /*
                             * pay isWait or qr scanning
                             */
                            if (mPollOrderQueryResult.isWait() || mPollOrderQueryResult.isQrScan()) {
                            	
                            	// A QR-scan status reports 10004 on every such reply but keeps
                            	// polling, so onQRScan can fire many times for one payment.
                            	if (mPollOrderQueryResult.isQrScan()) {
                            		if (mCallBack != null) {
                            			mCallBack.onQRScan("qr sacn", 10004);
                            		}
                            	}
                            	
                                pollNum++;
                                if (pollNum > maxTimes) {
                                    if (mCallBack != null) {
                                    	mCallBack.onNoResulte("no resulte please retry ", 10003);
                                    }
                                } else {
                                	cHandler.sendEmptyMessageDelayed(CHECK_PAY_RESULT, interval * 1000);
                                }
                            	
                            	break;
                            }
                            /*
                             * pay fail
                             */
                            wrongNum++;
                            if (wrongNum > maxTimes) {
                            	if (mCallBack != null) {
                            		mCallBack.onFailure("pay error:"+mPollOrderQueryResult.tradeStatusDesc, 10005);
                            	}
                            } else {
                            	cHandler.sendEmptyMessageDelayed(CHECK_PAY_RESULT, interval * 1000);
                            }
                            
                            break;
                        } else {
                            /*
                             * request fail
                             */
                            wrongNum++;
                            if (wrongNum > 5) {
                            	// When giving up, a fresh network check decides between reporting
                            	// 10005 and 10006.
                            	if(PayUtil.isNetworkAvailable(Global.sdkApp)){
                            		if (mCallBack != null) {
                            			mCallBack.onFailure("pay error query result error", 10005);
                                    }
                            	}else{
									if (mCallBack != null) {
										mCallBack.onFailure("pay error net unconnect", 10006);
									}
                            	}
                            } else {
                            	cHandler.sendEmptyMessageDelayed(CHECK_PAY_RESULT, interval * 1000);
                            }
                            
                            break;
                        }
                        
                    } else {

                        // A null reply adds to the same wrongNum as the other errors, so mixed
                        // error kinds reach the limit together. It reports 10007 when the network
                        // is up.
                        if (!mStopHandler) {
                            PayLog.d(TAG, "mPollOrderQueryResult == null");
                            wrongNum++;
                            if (wrongNum > 5) {
                            	if(PayUtil.isNetworkAvailable(Global.sdkApp)){
                            		if (mCallBack != null) {
                            			mCallBack.onFailure("pay error result is null", 10007);
                                    }
                            	}else{
									if (mCallBack != null) {
										mCallBack.onFailure("pay error net unconnect", 10006);
									}
                            	}
                            } else {
                            	cHandler.sendEmptyMessageDelayed(CHECK_PAY_RESULT, interval * 1000);
                            }
                        }
                        break;
                    }

                }
                break;
            }
            }
        }

    };

    /**
     * Starts with both counters at zero. The Intent for action com.zalmevik.pay.result carries the
     * trade numbers and the flow type.
     */
    public CheckPollResultExecutor(int flowType, String tradeNo, String subTradeNo, GamePayCallBack paymentCallBack) {

        this.mFlowType = flowType;
        this.mTradeNo = tradeNo;
        this.mSubTradeNo = subTradeNo;

        this.mStopHandler = false;
        this.wrongNum = 0;
        this.pollNum = 0;

        this.mCallBack = paymentCallBack;
        mPaymentDao = PaymentDao.getInstance();

        intent = new Intent("com.zalmevik.pay.result");
        intent.putExtra("outTradeNo", mTradeNo);
        intent.putExtra("subTradeNo", mSubTradeNo);
        intent.putExtra("flowType", flowType);
    }

    /**
     * stop poll pay result
     */
    public void stopPoll() {
        // The flag is set before the queues are cleared, so a result posted later by a
        // still-running worker thread is ignored.
        mStopHandler = true;
        cHandler.removeMessages(CHECK_PAY_RESULT);
        cHandler.removeMessages(CHECK_PAY_RESULT_RESULT);
    }

    /**
     * poll pay result
     */
    private void checkPayResult() {
        PayLog.d(TAG, "start to checkPayResult!!!!");
        // The query runs on its own thread because the handler calls this method on the main
        // looper.
        new Thread() {
            public void run() {
                super.run();
                HashMap<String, String> param = new HashMap<String, String>();
                // Flow type 3 sends both trade numbers to autoTradeStatusQuery. Any other flow
                // type sends only outTradeNo to tradeStatusQuery.
                if (mFlowType == 3) {
                    param.put("outTradeNo", mTradeNo);
                    param.put("subTradeNo", mSubTradeNo);
                    mPollOrderQueryResult = mPaymentDao.autoTradeStatusQuery(param);
                } else {
                    param.put("outTradeNo", mTradeNo);
                    mPollOrderQueryResult = mPaymentDao.tradeStatusQuery(param);
                }
                // Posting to the handler moves handling of the reply back to the main thread.
                cHandler.sendEmptyMessage(CHECK_PAY_RESULT_RESULT);
            }

        }.start();

    }

    public void run() {
        PayLog.i("PAY_SDK", "start checkpollresultThread!!!!!!!!!");
        // Once any executor has stored an accepted policy in Global, later executors reuse it and
        // skip the policy query, which runs synchronously on this thread.
        if (!Global.mSIsPolicyDone) {
            getPollPolicy();
        } else {
            this.delay = Global.mSDelay;
            this.interval = Global.mSInterval;
            this.maxTimes = Global.mSMaxTimes;

            checkPayResult();
        }
    }

    /**
     * get Poll policy
     */
    private void getPollPolicy() {
    	
    	// Defaults are loaded first, so a failed or rejected policy query still leaves usable
    	// timing values.
    	setDefaultPolicy();
    	
        HashMap<String, String> param = new HashMap<String, String>();
        mPollPolicyReply = mPaymentDao.pollPolicyQuery(param);
        // The policy is accepted only when the reply exists, has no error info and has result code
        // "0". Otherwise the defaults stay and Global is not marked done, so the next executor
        // queries again.
        if (mPollPolicyReply != null && mPollPolicyReply.getErrorInfo() == null
                && "0".equals(mPollPolicyReply.getResultCode())) {
            this.delay = mPollPolicyReply.getDelay();
            this.interval = mPollPolicyReply.getInterval();
            this.maxTimes = mPollPolicyReply.getMaxTimes();

            Global.mSDelay = this.delay;
            Global.mSInterval = this.interval;
            Global.mSMaxTimes = this.maxTimes;
            Global.mSIsPolicyDone = true;
            
            // Stored so that setDefaultPolicy in a later process starts from the last accepted
            // policy.
            CacheManager.setIntValue(Global.sdkApp, "interval", this.interval);
            CacheManager.setIntValue(Global.sdkApp, "delay", this.delay);
            CacheManager.setIntValue(Global.sdkApp, "maxTimes", this.maxTimes);
        }
        
        // Polling starts whether or not the policy query succeeded.
        checkPayResult();
    }
    
    private void setDefaultPolicy(){
       
        // A stored interval of 0, or none at all, is taken to mean nothing is cached, so all three
        // built-in values apply. Otherwise each stored value is read, with the same built-in value
        // as fallback.
        if (CacheManager.getIntValue(Global.sdkApp, "interval", 0) == 0) {
            this.delay = 5;
            this.interval = 3;
            this.maxTimes = 50;
        } else {
            this.interval = CacheManager.getIntValue(Global.sdkApp, "interval", 3);
            this.delay = CacheManager.getIntValue(Global.sdkApp, "delay", 5);
            this.maxTimes = CacheManager.getIntValue(Global.sdkApp, "maxTimes", 50);
        }
        PayLog.d("PAY_SDK", "interval=" + this.interval + "delay=" + this.delay+"maxTimes="+this.maxTimes);
    }
}
