package de.ZendeDor.Remote.daap;

import android.util.Log;

import de.ZendeDor.Remote.Global_Variables;
import de.ZendeDor.Remote.TagListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The Class ResponseParser.
 */
public class ResponseParser {
    
    /** The Constant TAG. */
    public static final String TAG = ResponseParser.class.toString();

	/** The Constant BRANCHES. */
	public static final Pattern BRANCHES = Pattern.compile("(casp|cmst|mlog|agal|mccr|mlcl|mdcl|mshl|mlit|abro|abar|agar|apso|caci|avdb|cmgt|aply|adbs|abgn|msrv|ceQR|ceQS|cacr|mupd)");
	
	/** The Constant STRINGS. */
	public static final Pattern STRINGS = Pattern.compile("(minm|cann|cana|cang|canl|asaa|asal|asar|ascn|asgn|assa|assu|mcnm|mcna|ceQn|ceQr|ceQa|ceQg|ceQl|ceQh|ceQk)");
	
	/** The Constant RAWS. */
	public static final Pattern RAWS = Pattern.compile("(canp|ceQs)");

	/**
	 * Perform search.
	 *
	 * @param bytes the bytes
	 * @param t the TagListener
	 * @param pattern the filter Pattern
	 * @param flatMlit flatMlit
	 * @param sortResults sort the found items by artist
	 * @return Number of parsed tags
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
    public static int performSearch(byte[] bytes, TagListener t, Pattern pattern, boolean flatMlit, boolean sortResults) throws IOException {

        Log.d( TAG,"ResponseParser performSearch..." );
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
		// A fresh byte-array stream reports its whole length here, so max starts as the full
		// buffer.
		int ret = search(data, t, pattern, data.available(), flatMlit, sortResults);
        // Runs only when search returns normally. An IOException skips it.
        t.searchDone();
        return ret;
    }
    
	/**
	 * Perform search for Response. (Method is for DJ Items and other..)
	 *
	 * @param bytes the bytes
	 * @param pattern the filter Pattern
	 * @param flatMlit flatMlit
	 * @param sortResults passed on to foundTagResp
	 * @return List<Response> for the found Object
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
    
    public static List<Response> performSearchforResponse(byte[] bytes, Pattern pattern, boolean flatMlit, boolean sortResults) throws IOException {

        Log.d( TAG,"ResponseParser performSearchforResponse for DJ and other.." );
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
        return searchforResponse(data, pattern, data.available(), flatMlit, sortResults);

    }	

	/**
	 * Method gets the ID-Numbers of an existing DJ-List.
	 *
	 * @param bytes the bytes
	 * @param pattern the filter Pattern
	 * @param flatMlit flatMlit
	 * @return the idfrom d j list
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
   
    public static Long[] getIDfromDJList(byte[] bytes, Pattern pattern, boolean flatMlit) throws IOException {

        Log.d( TAG,"ResponseParser getIDfromDJList..." );
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
		 return searchItemID(data, pattern, data.available(), flatMlit);
    }    

	/**
	 * Perform parse.
	 *
	 * @param bytes the bytes
	 * @param t the TagListener
	 * @param pattern the filter Pattern
	 * @return the response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
    public static Response performParse(byte[] bytes, TagListener t, Pattern pattern) throws IOException {

        Log.d( TAG,"ResponseParser performParse..." );
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
		Response resp = parse(data, t, pattern, data.available());
        t.searchDone();
        return resp;
    }

	/**
	 * Perform parse.
	 *
	 * @param bytes the bytes
	 * @return the response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
    public static Response performParse(byte[] bytes) throws IOException {

        Log.d( TAG,"ResponseParser performParse..." );
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
		// Without a listener or pattern the whole buffer is parsed into one nested Response.
		return parse(data, null, null, data.available());
    }

	
	// Search metadata within playlists
	/**
	 * Search.
	 *
	 * @param data The mlit-DataStream
	 * @param t the TagListener
	 * @param p the filter Pattern
	 * @param max the max
	 * @param flatMlit flatMlit
	 * @param sortResults the sort results
	 * @return the int
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
    private static int search(DataInputStream data, TagListener t, Pattern p, int max, boolean flatMlit, boolean sortResults) throws IOException {

		int num_sub_tags = 0;
		String tag;
		int len;
        List<Response> mlit_response_list = new ArrayList<Response>();
        String textstring = "";
        int textstring_void = 0;
        Global_Variables mGlobaleVar = Global_Variables.getInstance();            
        boolean iTunes12 = mGlobaleVar.get_iTunes12();

		while (max > 0) {
		
			// read the response tag
			tag = readString(data, 4);
		
			// read the response tag length
			try {
                len = data.readInt();

			} catch (EOFException e) {
				// this is the end of the stream, return without sorting
				return num_sub_tags;
			}

			// decrement the total number of bytes left to read
			max -= (len + 8);

			// With flatMlit an mlit entry is kept as one undecoded string and is not descended
			// into.
			if (flatMlit && tag.equals("mlit")) {
				Response resp = new Response();
				resp.put(tag, readString(data, len));
				t.foundTag(tag, resp);
				num_sub_tags ++;
			} else if (BRANCHES.matcher(tag).matches()) {	
				// A matching branch is parsed whole and reported. A non-matching branch is walked
				// for matches deeper down, and its count is added.
				if (p.matcher(tag).matches())
				{
//------------------------------- AsAr ------------------------------------
                    if (sortResults)
                    {
                        // With sorting on, matches are kept and reported only after the whole
                        // level has been read, in the merged order below.
                        Response newRes = parse(data, t, p, len);
                        mlit_response_list.add(newRes);

                        try
                        {   if(iTunes12) { textstring = newRes.getString("asar");
                        } else {  textstring = newRes.getString("asaa");  }
                        } catch (Exception ex) { ex.printStackTrace(); textstring = null; }

                        if (textstring.length() == 0) { textstring_void = textstring_void + 1;}

                    }
//-------------------------------------------------------------------------
					else 
                    {    t.foundTag(tag, parse(data, t, p, len)); }
					// Counts one per reported branch match, whether or not it was held back for
					// sorting.
					num_sub_tags ++;	
				} else {
					// It's not we search for, so recurse deeper
					int ret = search(data, t, p, len, flatMlit, sortResults);
					// and add the sub tag number
					num_sub_tags += ret;
				}
			} else {
				// a value tag, skip it
				String value = readString(data, len);
			}
		}
//---------------------------------- Sort A-Z --------------------------------------------------------
// Now lets sort the Artistname alphabetically			
		if (sortResults)
		{
            Response sortRes;
            Response sortRes_left_next;
            String teststring_right;
            String teststring_left;
            int array_size = mlit_response_list.size();

			// Items with an artist come first (the left part), those without come last (the right
			// part, merged in by name); either part may be empty.
			if (array_size > 0)
			{	int right_index = array_size - textstring_void;
                int left_index = 0;

				// Each pass reports exactly one item, so array_size items are reported in total.
				for(int count = 0; count < array_size; count++)
				{   // get Artistname
				    teststring_left = null;
                    // stays empty once every item of the right part has been reported
                    teststring_right = "";
                     try
					{  sortRes_left_next = mlit_response_list.get(left_index);
                       if(iTunes12) { String s0 = sortRes_left_next.getString("asar");
                                         teststring_left = s0.toUpperCase();
                                        }
                        else {  teststring_left = sortRes_left_next.getString("asaa"); 
                                         teststring_left = teststring_left.toUpperCase();}
					} catch (Exception ex0) { ex0.printStackTrace(); }

					try
					{   if (right_index < array_size) {
                        sortRes = mlit_response_list.get(right_index);
                        String s0 = sortRes.getString("minm");
                        teststring_right = s0.toUpperCase(); }
                	} catch (Exception ex0) { ex0.printStackTrace(); }
                //-----------------------------------------------------------------------------
                // "THE " Behandlung

                    if (teststring_left.startsWith("THE "))
                    { teststring_left = teststring_left.substring(4); }

                    if (teststring_right.startsWith("THE "))
                    { teststring_right = teststring_right.substring(4); }
                //-----------------------------------------------------------------------------                    
					if (teststring_right.startsWith("0") ||
                        teststring_right.startsWith("1") ||
                        teststring_right.startsWith("2") || 					
                        teststring_right.startsWith("3") || 
                        teststring_right.startsWith("4") || 
                        teststring_right.startsWith("5") || 
                        teststring_right.startsWith("6") || 
                        teststring_right.startsWith("7") || 
                        teststring_right.startsWith("8") || 
                        teststring_right.startsWith("9"))
					{
						if (left_index < (array_size - textstring_void))
						{
							t.foundTag("mlit", mlit_response_list.get(left_index));
							// The left index is capped at the last position so get() never goes out
							// of range. The right index passes it once the right part is done.
							if (left_index < (array_size -1)) {  left_index++; }
                        //--------- left Anfang
						} else { 

								t.foundTag("mlit", mlit_response_list.get(right_index));
                            //--------- right Anfang
                               right_index++;
                        }
					} else	{
                        // Reports whichever name sorts first in uppercase. Ties go to the left
                        // item; once the left part is done, the right part follows.
                        if (left_index >= (array_size - textstring_void) || (teststring_right.compareTo(teststring_left)) < 0) {
                                    if (right_index < array_size)
                                    {
                                        t.foundTag("mlit", mlit_response_list.get(right_index));

                                        right_index++;
                                    } else
                                    {
                                        t.foundTag("mlit", mlit_response_list.get(left_index));
                                        if (left_index < (array_size -1)) {  left_index++; }
                                    }
                        } else
                        {
                                    t.foundTag("mlit", mlit_response_list.get(left_index));
                                    if (left_index < (array_size -1)) {  left_index++; }
                        }
				 	}
				}
			}
		}
//-----------------------------------------------------------------------------------------------------

		return num_sub_tags;
	}

	/**
	 * Search for Response.
	 *
	 * @param data The mlit-DataStream
	 * @param pattern the filter Pattern
	 * @param max the max
	 * @param flatMlit flatMlit
	 * @param sortResults the sort results
	 * @return Resp List
	 * @throws IOException Signals that an I/O exception has occurred.
	 */  
    private static List<Response> searchforResponse(DataInputStream data, Pattern pattern, int max, boolean flatMlit, boolean sortResults) throws IOException {

        MultibleReturn mt;
        List<Response> response = new LinkedList<Response>();
        String tag;
        int len;
        while (max > 0) {

            // read the response tag
            tag = readString(data, 4);

            // read the response tag length
            try {
                len = data.readInt();

            } catch (EOFException e) {
                // this is the end of the stream
                break;
            }

            // decrement the total number of bytes left to read
            max -= (len + 8);

            if (flatMlit && tag.equals("mlit")) {
                Response tmp_resp = new Response();
                tmp_resp.put(tag, readString(data, len));

                response = foundTagResp(response,tmp_resp , sortResults);

              } else
            if (BRANCHES.matcher(tag).matches()) {
                if (pattern.matcher(tag).matches()) {

                    // Results nested inside the item are added first, then the item itself, so
                    // inner matches come before their container.
                    mt = parse(data, pattern, len, sortResults);
                    for (int n = 0; n < mt.resp_results.size(); n++)
                    { response.add(mt.resp_results.get(n)); }

                    // The listener variant reports through t; this variant only appends to the
                    // list.
                    response = foundTagResp(response,mt.resp , sortResults);


                } else {
                    // It's not we search for, so recurse deeper

                    List<Response> ret = searchforResponse(data, pattern, len, flatMlit, sortResults);

                      for (int n = 0; n < ret.size(); n++)
                    { response.add(ret.get(n)); }

                }

            } else {
                // a value tag, skip it
                String value = readString(data, len);
            }
        }


        return response;
    }

	// Search the Haupt-Itemid
	/**
	 * Get the Haupt-ID assuming the mlit-Stream is best drawn from a DJ-Playlist.
	 *
	 * @param data The mlit-DataStream
	 * @param p the filter Pattern
	 * @param max the max
	 * @param flatMlit flatMlit
	 * @return Item-IDs: [0] = ceJI after the DJ name, [1] = miid, [2] = mper
	 * @throws IOException Signals that an I/O exception has occurred.
	 */  
    private static Long[] searchItemID(DataInputStream data, Pattern p, int max, boolean flatMlit) throws IOException {

		String tag;
		int len;

      // Slots stay null for any id that was not found.
      Long[] IDs = new  Long[3];
      IDs[0] = null;

		while (max > 0) {
		
			// read the response tag
			tag = readString(data, 4);
		
			// read the response tag length
			try {
                len = data.readInt();

			} catch (EOFException e) {
				// this is the end of the stream
				break;
			}

			// decrement the total number of bytes left to read
			max -= (len + 8);

			if (tag.equals("aply"))
			{						
				// The aply payload is scanned as raw bytes for the ASCII text "iTunes DJ". The
				// bound length - 8 keeps iud + 8 inside the array, and the break at the end means
				// only the first occurrence is used.
				byte[] raw_data = readRaw(data, len);
				    //---------------- iTunes DJ -------------------
							for (int iud = 0; iud < raw_data.length - 8; iud++)
							{			
								if (raw_data[iud] == 'i' && raw_data[iud+1] == 'T' && raw_data[iud+2] == 'u'
										&& raw_data[iud+3] == 'n' && raw_data[iud+4] == 'e' && raw_data[iud+5] == 's'
										&& raw_data[iud+6] == ' ' && raw_data[iud+7] == 'D' && raw_data[iud+8] == 'J')
								{
									long id;
									//--------------- miid before the DJ name -----------
									for (int pos = Math.min(iud, raw_data.length - 12); pos > 0; pos--)
									{		
										if (raw_data[pos] == 'm' && raw_data[pos+1] == 'i'
												&& raw_data[pos+2] == 'i' && raw_data[pos+3] == 'd')
										{
											// Four bytes assembled big-endian and unsigned: 00 00
											// 01 02 gives 258.
											id = raw_data[pos+8] & 0xff;
											id = (id << 8) + (raw_data[pos+9] & 0xff);
											id = (id << 8) + (raw_data[pos+10] & 0xff);
											id = (id << 8) + (raw_data[pos+11] & 0xff);
											IDs[1] = id;
											break;
										}
									}
									//----------------- mper (8 bytes) before the DJ name ---------------
									for (int pos = Math.min(iud, raw_data.length - 16); pos > 0; pos--)
									{		
										if (raw_data[pos] == 'm' && raw_data[pos+1] == 'p'
												&& raw_data[pos+2] == 'e' && raw_data[pos+3] == 'r')
										{
											// Eight bytes fill the whole long, so a first byte of
											// 0x80 or more gives a negative value.
											id = raw_data[pos+8] & 0xff;
											id = (id << 8) + (raw_data[pos+9] & 0xff);
											id = (id << 8) + (raw_data[pos+10] & 0xff);
											id = (id << 8) + (raw_data[pos+11] & 0xff);
											id = (id << 8) + (raw_data[pos+12] & 0xff);
											id = (id << 8) + (raw_data[pos+13] & 0xff);
											id = (id << 8) + (raw_data[pos+14] & 0xff);
											id = (id << 8) + (raw_data[pos+15] & 0xff);
											IDs[2] = id;
											break;
										}
									}
									//----- Finde Item-ID (ceJI) after the DJ name -----
									for (int ciID = iud + 9; ciID < raw_data.length - 11; ciID++)
									{		
										if (raw_data[ciID] == 'c' && raw_data[ciID+1] == 'e'
												&& raw_data[ciID+2] == 'J' && raw_data[ciID+3] == 'I')
										{
											id = raw_data[ciID+8] & 0xff;
											id = (id << 8) + (raw_data[ciID+9] & 0xff);
											id = (id << 8) + (raw_data[ciID+10] & 0xff);
											id = (id << 8) + (raw_data[ciID+11] & 0xff);
											IDs[0] = id;
											break;
										}
									}
									break;
								}
							}
        }           
    }           

        return IDs;
}	
			
			
	/**
	 * Parses Iunes response tag values contain sub tags.
	 *
	 * @param data the data
	 * @param t the t
	 * @param p the p
	 * @param max the max
	 * @return the response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
    private static Response parse(DataInputStream data, TagListener t, Pattern p, int max) throws IOException {

		Response resp = new Response();
		String tag;
		int len = 0;
		int t_len = 0;
        // Unlike search, an EOFException here is not caught and passes up to the caller.
        while (max > 0) {
            
		
			// read the response tag
			tag = readString(data, 4);
		
			// read the response tag length
            len = data.readInt();
			// Each entry is a four-character tag, a four-byte big-endian length and len payload
			// bytes, so it uses len + 8 bytes of max.
			t_len += len + 8;

            String key = tag;
            if (resp.containsKey(tag)) {
                // A repeated tag gets the running byte offset as a suffix: a second "mlit" whose
                // entry ends 1234 bytes into this level is stored as "mlit[001234]". The first
                // occurrence keeps the bare tag, and keys stay unique because the offset grows by
                // at least 8 per entry.
                key = String.format(Locale.US, "%s[%06d]", tag, t_len);
            }
		
			// decrement the total number of bytes left to read
			max -= (len + 8);		

            //Branches
            if (BRANCHES.matcher(tag).matches()) {

                Response rtmp = parse(data, t, p, len);
                resp.put(key, rtmp);
                // In performParse(bytes) both t and p are null; the null check short-circuits
                // before p is used.
                if (t != null && p.matcher(tag).matches()) { t.foundTag(tag, rtmp); }

                //Strings
            } else if (STRINGS.matcher(tag).matches()) {

                // STRINGS is tested before the length check, so a four-byte string tag stays text.
                String value = readString(data, len);
                resp.put(key, value);

                //RAW tags
            } else if (RAWS.matcher(tag).matches()) {

                byte[] value = readRaw(data, len);
                resp.put(key, value);

                //Values of 1, 2, 4 or 8 bytes - Dump them in larger integers
            } else if (len == 1 || len == 2 || len == 4 || len == 8) {

                // Signum 1 reads the bytes as an unsigned big-endian number, so a single 0xFF byte
                // becomes 255, not -1.
                BigInteger value = new BigInteger(1, readRaw(data, len));
                resp.put(key, value);

                //Large Values containing Multiple Values
            } else {
                // Other lengths are kept as text.
                String value = readString(data, len);
                resp.put(key, value);
            }
		}

        return resp;
    }
    
	/**
	 * Parses response data and collects the matching items.
	 *
	 * @param data the data
	 * @param p the filter Pattern
	 * @param max the max
	 * @param sortResults the sort results
	 * @return the multible return
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
    private static MultibleReturn parse(DataInputStream data, Pattern p, int max, boolean sortResults) throws IOException {

		MultibleReturn mt = new MultibleReturn();
		mt.resp = new Response();
		mt.resp_results = new LinkedList<Response>();		
				
		String tag;
		int len;
        int t_len = 0;
		while (max > 0) {
		
			// read the response tag
			tag = readString(data, 4);
		
			// read the response tag length
            len = data.readInt();
			t_len += len + 8;

            String key = tag;
            if (mt.resp.containsKey(tag)) { key = String.format(Locale.US, "%s[%06d]", tag, t_len); }
		
			// decrement the total number of bytes left to read
			max -= (len + 8);
		
			//Branches
            if (BRANCHES.matcher(tag).matches()) {

                // Branches are always descended into so that nested matches are collected. The
                // pattern only decides whether this branch itself is offered to foundTagResp.
                MultibleReturn mrtmp = parse(data, p, len, sortResults);
                mt.resp.put(key, mrtmp.resp);
                for (int n = 0; n < mrtmp.resp_results.size(); n++) { mt.resp_results.add(mrtmp.resp_results.get(n)); }
                if (mt.resp_results != null && p.matcher(tag).matches()) { mt.resp_results = foundTagResp(mt.resp_results,mrtmp.resp, sortResults); }

                //Strings
            } else if (STRINGS.matcher(tag).matches()) {
                String value = readString(data, len);
                mt.resp.put(key, value);

                //RAW tags
            } else if (RAWS.matcher(tag).matches()) {

                byte[] value = readRaw(data, len);
                mt.resp.put(key, value);

                //Values of 1, 2, 4 or 8 bytes - Dump them in larger integers
            } else if (len == 1 || len == 2 || len == 4 || len == 8) {

                BigInteger value = new BigInteger(1, readRaw(data, len));
                mt.resp.put(key, value);

                //Large Values containing Multiple Values
            } else {
                String value = readString(data, len);
                mt.resp.put(key, value);
            }
		}

        return mt;
	}    
    
	/**
	 * Append the Mlit-Item to Resp-List if it passes the checks.
	 *
	 * @param resp_result list with the resp
	 * @param tmp_resp single resp
	 * @param sortResults the sort results
	 * @return the list<response>
	 */
    private static List<Response> foundTagResp(List<Response> resp_result, Response tmp_resp, boolean sortResults) {
        if (sortResults)
        {
            if (tmp_resp.containsKey("mlit"))
            {
                try
                {
                    // Only flat mlit strings that are non-empty and do not start with "mshc" are
                    // kept.
                    String mlit_text = tmp_resp.getString("mlit");
                    if (mlit_text.length() > 0 ) { if  ( !mlit_text.startsWith("mshc") ) 
                    resp_result.add(tmp_resp);}
                   } catch (Exception ex0) { ex0.printStackTrace(); }
           } else if (tmp_resp.containsKey("minm"))
           { resp_result.add(tmp_resp); } else if (tmp_resp.containsKey("ceQn"))
           { resp_result.add(tmp_resp); } else if (tmp_resp.containsKey("ceQk"))
           { resp_result.add(tmp_resp); }
       
       } else
       { if (tmp_resp.containsKey("minm")) { resp_result.add(tmp_resp); } } 
       // The list passed in is changed in place and also returned.
       return resp_result;
    }    
    
    /**
	 * Read raw.
	 *
	 * @param data the data
	 * @param length the length
	 * @return the byte[]
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
    public static byte[] readRaw(DataInputStream data, int length) throws IOException {
		
		int size = boundedLength(data, length);
		byte[] bytes = new byte[size];
		// size never exceeds available() of the byte-array stream, so one read fills the buffer.
		data.read(bytes, 0, size);
		return bytes;
	}

	/**
	 * Limits a tag length to the bytes left in the stream.
	 *
	 * @param data the data
	 * @param length the length
	 * @return the number of bytes to read
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static int boundedLength(DataInputStream data, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid tag length: " + length);
		}
		// A negative length is rejected; a length past the end is clipped to the bytes left, so a
		// declared 100 with 40 remaining reads 40 and a truncated payload never throws here.
		return Math.min(length, data.available());
	}
	
	/**
	 * Read string.
	 *
	 * @param data the data
	 * @param length the length
	 * @return the string
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static String readString(DataInputStream data, int length) throws IOException {
		
		int size = boundedLength(data, length);
		byte[] bytes = new byte[size];
		data.read(bytes, 0, size);
		// Payload bytes are decoded as UTF-8.
		String string = new String(bytes, "UTF-8");
		return string;
	}
    
    /**
     * The Class MultibleReturn.
     */
    private static class MultibleReturn {
    	
	    /** The Response. */
    	Response resp;
    	
    	/** The Response List. */
    	List<Response> resp_results;
    }	    
    
}
