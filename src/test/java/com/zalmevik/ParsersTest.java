/*
 * Feeds sample replies to the XML and JSON parsers for the account, ad and payment services, and
 * pins down how each one reads them. Text values are trimmed, error codes and descriptions fill an
 * error info, and fields missing from a reply fall back to fixed defaults. Several parsers return
 * null when a reply lacks what they require, such as a result code or a response wrapper. The last
 * payment check covers the signature string built from request parameters.
 */
package com.zalmevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.zalmevik.hitv.hicloud.bean.account.CustomerInfo;
import com.zalmevik.hitv.hicloud.bean.account.ReplyInfo;
import com.zalmevik.hitv.hicloud.bean.basp.AdPicReplyInfo;
import com.zalmevik.hitv.hicloud.parser.CustomerInfoParser;
import com.zalmevik.hitv.hicloud.parser.ReplyParser;
import com.zalmevik.hitvganme.sdk.net.PayPermissionCheckParser;
import com.zalmevik.hitvganme.sdk.net.PaymentDao;
import com.zalmevik.hitvganme.sdk.net.PermissionCheckResult;
import com.zalmevik.hitvganme.sdk.net.PollOrderQueryResult;
import com.zalmevik.hitvganme.sdk.net.PollOrderQueryResultParser;
import com.zalmevik.hitvganme.sdk.net.PollPolicyReply;
import com.zalmevik.hitvganme.sdk.net.PollPolicyResultParser;
import com.zalmevik.hitvganme.sdk.net.PrecreateFromSystemResult;
import com.zalmevik.hitvganme.sdk.net.PrecreateFromSystemResultParser;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	@Test
	public void payPermissionCheck() {
		// A resultCode of 0 yields a result with no error info.
		PermissionCheckResult ok = PayPermissionCheckParser.parse("<response><resultCode>0</resultCode></response>");
		assertNotNull(ok);
		assertNull(ok.getErrorInfo());
		PermissionCheckResult refused = PayPermissionCheckParser.parse(
				"<response><errorCode>E1</errorCode><errordesc> no right </errordesc></response>");
		assertEquals("no right", refused.getErrorInfo().getErrorName());
		assertNull(PayPermissionCheckParser.parse(""));
	}

	@Test
	public void pollPolicy() {
		// The JSON is lenient, with unquoted keys and single quotes. Delay 5 and max times 50 are
		// not in the reply, so they are defaults; interval 7 is read from it.
		PollPolicyReply reply = PollPolicyResultParser.parse("{response:{resultCode:'0',interval:7}}");
		assertEquals(5, reply.getDelay());
		assertEquals(7, reply.getInterval());
		assertEquals(50, reply.getMaxTimes());
		assertNull(reply.getErrorInfo());
		assertEquals("bad", PollPolicyResultParser.parse("{response:{errordesc:'bad'}}").getErrorInfo().getErrorName());
		// Without the response wrapper there is nothing to read, and the result is null.
		assertNull(PollPolicyResultParser.parse("{resultCode:'0'}"));
	}

	@Test
	public void pollOrderQuery() {
		// payStatus true gives order status "0", and an absent payStatus gives "1".
		assertEquals("0", PollOrderQueryResultParser.parse("{response:{resultCode:'0',payStatus:true}}").getOrderStatus());
		assertEquals("1", PollOrderQueryResultParser.parse("{response:{resultCode:'0'}}").getOrderStatus());
		// A non-zero resultCode keeps the errorCode and leaves the order status null.
		PollOrderQueryResult failed = PollOrderQueryResultParser.parse("{response:{resultCode:'2',errorCode:'E2'}}");
		assertEquals("E2", failed.getErrorInfo().getErrorCode());
		assertNull(failed.getOrderStatus());
	}

	@Test
	public void precreateFromSystem() {
		PrecreateFromSystemResult result = PrecreateFromSystemResultParser.parse(
				"<response><resultCode>0</resultCode><QR_CODE> https://pay.example/q </QR_CODE></response><qr_code>x</qr_code>");
		assertEquals("https://pay.example/q", result.getQrcode());
		assertNull(result.getErrorInfo());
		// With no resultCode and a blank qr_code, the parser returns null.
		assertNull(PrecreateFromSystemResultParser.parse("<response><qr_code> </qr_code></response>"));
	}

	@Test
	public void gatewaySignDataSkipsEmptyValues() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("accessToken", "");
		params.put("outTradeNo", "T1");
		params.put("version", "7.3");
		// The empty accessToken is dropped, and the rest are joined as name=value pairs with & in
		// name order, which HashMap iteration alone does not promise.
		assertEquals("outTradeNo=T1&version=7.3", PaymentDao.getSignData(params));
	}

	@Test
	public void hicloudReplies() throws Exception {
		// resultCode 1 becomes reply 1, and errorDesc becomes the error name.
		ReplyInfo reply = ReplyParser.parseReply("{resultCode:1,errorCode:'E3',errorDesc:'expired'}");
		assertEquals(1, reply.getReply());
		assertEquals("expired", reply.getError().getErrorName());
		assertNull(ReplyParser.parseReply("{resultCode:0}").getError());
		// pictureUrl is read inside response, and also at top level as the last case shows; a
		// reply without it gives null.
		AdPicReplyInfo ad = ReplyParser.parseAdPicReply("{response:{resultCode:0,pictureUrl:'https://ad.example/a.png'}}");
		assertEquals("https://ad.example/a.png", ad.getPictureUrl());
		assertNull(ReplyParser.parseAdPicReply("{errorCode:'E4'}").getPictureUrl());
		assertEquals("https://ad.example/response.png",
				ReplyParser.parseAdPicReply("{resultCode:0,pictureUrl:'https://ad.example/response.png'}").getPictureUrl());
	}

	@Test
	public void customerInfo() throws Exception {
		CustomerInfo info = CustomerInfoParser.parseCustomerInfo(
				"<response><resultcode>0</resultcode><MobilePhone> 139 </MobilePhone></response>");
		assertEquals("139", info.getMobilePhone());
		CustomerInfo refused = CustomerInfoParser.parseCustomerInfo(
				"<response><resultcode>5</resultcode><errorcode>E5</errorcode></response>");
		assertEquals(5, refused.getReply());
		assertEquals("E5", refused.getError().getErrorCode());
		// Without a resultcode the parser returns null, even though an errorcode is present.
		assertNull(CustomerInfoParser.parseCustomerInfo("<response><errorcode>E5</errorcode></response>"));
	}
}
