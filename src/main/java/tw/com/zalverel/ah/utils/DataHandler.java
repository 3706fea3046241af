/*
 * Text is gathered per element name: startElement records the current element in preTag and opens
 * a fresh entry at each item, characters appends to the matching field, and endElement stores the
 * finished item and clears preTag. The list exists only once parsing has started.
 */
package tw.com.zalverel.ah.utils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects each item element's title, link and pubDate text into rssData entries.
 */
public class DataHandler extends DefaultHandler{
	private List<rssData> rDatas;
	private rssData rData;
	private String preTag="";
	
	public List<rssData> getrssDatas () {
		return rDatas;
	}

	@Override
	public void startDocument() {
		rDatas = new ArrayList<rssData>();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text can arrive in several chunks per element, hence appending. Outside an item rData is
		// null, so channel-level title or link text throws here and is dropped by the catch.
		String tempstr;
		try {
			tempstr= new String(ch,start,length);
			if ("title".equals(preTag)) 
				rData.title += tempstr;
			if ("link".equals(preTag)) 
				rData.link += tempstr;
			if ("pubDate".equals(preTag))
				rData.pubDate += tempstr;
		} catch (Exception e) {
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Matching uses localName, which SAX fills only when the parser is namespace aware.
		if (localName.equals("item")) {
			rData = new rssData();
			rData.title ="";
			rData.link="";
			rData.pubDate="";
		}
		preTag =localName;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("item") && rData != null) {
			rDatas.add(rData);
			rData = null;
		}
		preTag =null;
	}


}
