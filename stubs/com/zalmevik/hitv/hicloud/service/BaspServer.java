// Stand-in for the TV platform's usage-report server (BASP; not part of this project, and the code
// gives neither its address nor its wire format): it prints each report it takes as one line with
// its parameters and keeps it.
package com.zalmevik.hitv.hicloud.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class BaspServer implements BaspService {
	public final List<HashMap<String, String>> reports = Collections.synchronizedList(
			new ArrayList<HashMap<String, String>>());

	@Override
	public void getCommonInfo(HashMap<String, String> params) {
		System.out.println("BASP report " + params);
		reports.add(new HashMap<String, String>(params));
	}
}
