/*
 * Servlet that serves list-of-values lookups from configured native SQL queries. At init it reads
 * three init parameters (log level, comma-separated XML query files, Hibernate config), loads
 * every query into one static holder keyed by item, starts Hibernate, and copies bundled JSP and
 * CSS screens from the classpath into the webapp's /files folder. A request without a state
 * parameter runs the item's query with its sqlN values bound by position, stores rows, column
 * headers and widths in the session, and forwards to IndexFrame.jsp. A later request carrying
 * state filters that stored full result by search text and forwards to BodyFrame.jsp. Init must
 * therefore finish before any request, and a first call must precede any state call in the same
 * session.
 */
package com.alvelia.lov;

import com.alvelia.HibernateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class Lov extends HttpServlet {
	private static final long serialVersionUID = -7116105040442777283L;
	// -------------- These are used by other jsp pages -------------------------
	/**
	 * Attribute name which points to the list of result.
	 */
	public static final String ATTR_RESULT = "_$ATTR_RESULT";
	/**
	 * Attribute name which points to the array containing name of the column
	 * headers.
	 */
	public static final String ATTR_RESULT_COLUMN = "_$ATTR_RESULT_COLUMN";
	/**
	 * Attribute name which points to an array containing width parameters of the
	 * column headers.
	 */
	public static final String ATTR_RESULT_COL_SIZE = "_$ATTR_RESULT_COL_SIZE";
	/**
	 * Attribute name which points to the total record count.
	 */
	public static final String ATTR_RESULT_COUNT = "_$ATTR_RESULT_COUNT";
	/**
	 * Attribute name which points to the list of result fetched from database.
	 * This list will be used by other jsp files.
	 */
	public static final String ATTR_RESULT_TMP = "_$ATTR_RESULT_TEMP";
	/**
	 * Attribute name which points to the total record count. The count maybe a
	 * subset of the original result.
	 */
	public static final String ATTR_RESULT_COUNT_TMP = "_$ATTR_RESULT_COUNT_TEMP";
	// --------------------------------------------------------------------------
	static Logger log = Logger.getLogger(Lov.class);
	/**
	 * Static, so every instance of the servlet shares one map from item key to query definition;
	 * init replaces it and destroy clears it.
	 */
	private static XMLObject cfgObject = new XMLObject(); //singleton !!!!
	
	/**
	 * Init parameter names: the query config files, the log level 0-7 and the Hibernate config
	 * path, all read in verifyInitialParams.
	 */
	private static final String PRM_CFGFILE = "lovcfg";
	private static final String PRM_DEBUG = "debug";
	private static final String PRM_HBM_CFG = "hibernatecfg";
	private static final int DEFAULT_DEBUG_LVL=4;
	
	/**
	 * Query-string parameter names; state only matters by its presence, while item picks the query
	 * and sqlN supplies its positional values.
	 */
	private static final String LOV_CALLED_STATE 	= "state";
	private static final String LOV_CALLED_ITEM 	= "item";
	private static final String LOV_CALLED_SQL  	= "sql";
	private static final String LOV_CALLED_SEARCHKEY= "search";
	/**
	 * Used three ways: as the classpath folder of the bundled screens, as the webapp-relative
	 * folder they are copied to, and as the prefix of dispatch paths.
	 */
	private static final String TMP_FILE_LOC		= "/files";
	/**
	 * Reused by reinitializeHibernate and createTempScreenFiles, so after init it holds the last
	 * screen file written.
	 */
	private File file;
	private ServletConfig config;
	private String files;
	private String hbmcfgfile;
	static {
		// Applies the level at class load, before init has read the debug parameter; init applies
		// it again once the parameter is known.
		log.setLevel(LoggerConfig.getLevel());
	}
	public void destroy() {
		// Clears the shared static query holder as well as this instance's references.
		cfgObject = null;
		file = null;
		files = null;
		config = null;
	}
	
	
	public void init(ServletConfig config) throws ServletException {		
		this.config = config;		
	
		// Verify the parameters
		try {
			// Must run first: it sets files and hbmcfgfile, which the loading steps below read.
			this.verifyInitialParams();
		}catch(RuntimeException e) {
			log.fatal("LOV loading failed due to following errors. Please configure LOV properly.");
			throw e;
		}
		
		log.setLevel(LoggerConfig.getLevel());
		
		// Now load the query configuration xml files
		try {
			// Later files overwrite earlier ones, so if two XML files define the same key, the one
			// listed last wins.
			Map<String,SQLObject> tmap = new HashMap<String,SQLObject>();
			List<SQLObject> list = null;
			String[] configfiles = this.getFileNames(files);
			ReadXML xmlfile = new ReadXML();
			log.info("Start loading config xml files");
			for(String f : configfiles) {
				list = xmlfile.read(f);
				log.debug("Reading xml " + f + " completed.");
				for(SQLObject sqlo : list) {
					tmap.put(sqlo.getKey(), sqlo);
				}
			}
			cfgObject.setSqls(tmap);
			log.info("All config files ware successfully loaded");
		} catch (IOException e) {
			log.error(e.getMessage());
			// A missing config file also ends here, because getFileNames throws
			// FileNotFoundException, which is an IOException.
			throw new RuntimeException("Configuration file read error");
		}
		
		this.reinitializeHibernate();
		CreateRequiredFiles reqFiles = new CreateRequiredFiles();
		 
    	ServletContext ctx = config.getServletContext();
    	File dir = new File(ctx.getRealPath(TMP_FILE_LOC));
    	// A missing folder is created only when the webapp root is writable; an existing folder
    	// must be writable for the screens to be copied into it.
    	if(!dir.exists()) {
    		File f = new File(ctx.getRealPath("/"));    		
    		if(f.canWrite()) {
    			if(!dir.mkdir()) {
    				throw new LovExecutionException("Failed to create directory named \"files\".");
    			}
    		}
    	}else if(!dir.canWrite()) {
    		throw new LovExecutionException("Application dosen't have write permission. Failed to create temporary files.");
    	}
    	
    	
    	// Copy errors are printed and not rethrown, so init still completes and logs success.
    	try {
    		createTempScreenFiles(dir,reqFiles,"IndexFrame.jsp");
    		createTempScreenFiles(dir,reqFiles,"TopFrame.jsp");
    		createTempScreenFiles(dir,reqFiles,"BodyFrame.jsp");
    		createTempScreenFiles(dir,reqFiles,"BottomFrame.jsp");
    		createTempScreenFiles(dir,reqFiles,"styles.css");
    	}catch(IOException e) {
    		e.printStackTrace();
    	}
    	
		log.info("LOV initialization was successfully completed");
	}

	/**
	 * Synchronized on the servlet instance because it rewrites the shared file field.
	 */
	protected synchronized void reinitializeHibernate() {
		 file = new File(config.getServletContext().getRealPath(hbmcfgfile));
		 // A missing file is only logged; HibernateUtil still receives it and any error it raises
		 // becomes a RuntimeException.
		 if(file.exists()) {
			 log.debug("Hibernate config file found");
		 } else {
			 log.debug("Hibernate config file *NOT* found");
		 }
		 try {
			 HibernateUtil.initialize(file);
		 } catch(Throwable e) {
			 log.error("Error initializing hibernate feature");
			 throw new RuntimeException("Hibernate congurtion error. Could not load hibernate connection.");
		 }		
	}
	protected void verifyInitialParams() {
		String debuglvl = config.getInitParameter(PRM_DEBUG);
		
		// If parsing fails, lvl keeps the default 4 (INFO). An out-of-range number such as 9 is
		// assigned before the exception, so setLevel(9) falls to its default branch and the
		// current level stays.
		int lvl = DEFAULT_DEBUG_LVL;
		try {
			if(debuglvl != null){
				lvl = Integer.parseInt(debuglvl);				
				if(lvl < 0 || lvl > 7) {
					throw new NumberFormatException();
				}
			}
		} catch (NumberFormatException e) {
			log.error("LOV: debug param can have values [0-OFF, 1-FATAL, 2-ERROR, 3-WARN, 4-INFO, 5-DEBUG, 6-TRACE, 7-ALL] only. Default value is "+DEFAULT_DEBUG_LVL );			
		}
		
		LoggerConfig.setLevel(lvl);		
		
		files = config.getInitParameter(PRM_CFGFILE);
		if(files == null) {
			log.error("LOV: No configuration file defined");
			throw new RuntimeException("LOV: No config file found");
		}
		hbmcfgfile = config.getInitParameter(PRM_HBM_CFG);
		if(hbmcfgfile == null) {
			log.error("LOV: Hibernate Configuration file was not defined");
			throw new RuntimeException("LOV: Hibernate Configuration file was not defined");
		}
		
	}
	
	/**
	 * Splits on commas without trimming and resolves each name against the webapp root, e.g.
	 * "/a.xml,/b.xml" gives two real paths; the first missing file stops the loop.
	 */
	protected String[] getFileNames(String files) throws FileNotFoundException {

		String[] tmp = files.split(",");
		String[] tmpStr = new String[tmp.length] ;
		
		for(int j = 0, count = tmp.length; j<count; j++) {
			tmpStr[j] = config.getServletContext().getRealPath(tmp[j]);
			File file = new File(tmpStr[j]);
			if(!file.exists()) {
				throw new FileNotFoundException(tmpStr[j] + " not found.");
			}
			file = null;
		}
		return tmpStr;
	}

	/**
	 * Keeps only parameters whose lower-cased name starts with item, state, condition1 or sql; the
	 * name keeps its original case, while the value is URL-decoded as UTF-8 and becomes "" when
	 * there is no '='. Because of this, later lookups of "item" and "state" only match lower-case
	 * names.
	 */
	protected Map<String, String> parseQueryString(HttpServletRequest request) {
		
		Map<String, String> map = new HashMap<String, String>();
		String queryString = request.getQueryString();
		String[] arr = queryString.split("&");
		
		for(int i=0; i<arr.length; i++) {
			
			if(arr[i].toLowerCase().startsWith(LOV_CALLED_ITEM) ||
			   arr[i].toLowerCase().startsWith(LOV_CALLED_STATE) || 
			   arr[i].toLowerCase().startsWith("condition1") ||
			   arr[i].toLowerCase().startsWith(LOV_CALLED_SQL)) {
				String[] subArr = arr[i].split("=", 2);
				map.put(subArr[0], subArr.length > 1 ? URLDecoder.decode(subArr[1], StandardCharsets.UTF_8) : "");
			}
		}

		return map;
	}
	
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		// Must run before any parameter is read so that the body is decoded as UTF-8.
		request.setCharacterEncoding("utf-8");
		response.setContentType("text/html");
		response.setHeader("Cache-Control", "no-cache");
		
		HttpSession session = request.getSession();
		Map<String, String> paramList = new HashMap<String, String>();

		log.debug("QueryString="+request.getQueryString());
		log.debug("RequestURI="+request.getRequestURI());
		// Get the query Parameters from this call
		paramList = this.parseQueryString(request);
		if(paramList.isEmpty()) {
			log.debug("No parameter has given to lov");
			throw new RuntimeException("No parameter has given to lov");
		}
		
		if(!paramList.containsKey(LOV_CALLED_ITEM)) {
			log.debug("ITEM KEY not found");
			throw new RuntimeException("ITEM KEY not found");
		}
		
		// No state parameter means an initial call: earlier results are dropped and the query is
		// run again.
		if(!paramList.containsKey(LOV_CALLED_STATE)) {
			session.removeAttribute(ATTR_RESULT);
			session.removeAttribute(ATTR_RESULT_COUNT);
			session.removeAttribute(ATTR_RESULT_COLUMN);
			session.removeAttribute(ATTR_RESULT_COL_SIZE);						
			
			List<Object[]> rList = this.initialResult(request, response, paramList);
			SQLObject sqlob = cfgObject.getQuery(paramList.get(LOV_CALLED_ITEM));
			// Widths are trimmed but header names are not; both come from comma-separated strings
			// in the query definition.
			String[] widths = sqlob.getColHeaderWidth().split(",");
			for(int i=0; i<widths.length; i++) {
				widths[i] = widths[i].trim();
			}
			session.setAttribute(ATTR_RESULT, rList );
			session.setAttribute(ATTR_RESULT_COUNT,
					String.valueOf(rList.size()));
			session.setAttribute(ATTR_RESULT_COLUMN, sqlob.getColHeader().split(","));
			session.setAttribute(ATTR_RESULT_COL_SIZE, widths);
			
			//Save the result in other parameter as well. This one will hold the subset of the result
			session.setAttribute(ATTR_RESULT_TMP, rList);
			session.setAttribute(ATTR_RESULT_COUNT_TMP, String.valueOf(rList.size()));
			
			session.setAttribute("ITEM", paramList.get(LOV_CALLED_ITEM));		
			RequestDispatcher rdisp = request.getRequestDispatcher(TMP_FILE_LOC + "/" + "IndexFrame.jsp");
			rdisp.forward(request, response);
			return;
		}
				
		int maxColumns=0;
		 
		List<Object[]> results = (List<Object[]>)session.getAttribute(ATTR_RESULT);
		// The count was stored as a String, so it is parsed back; with zero rows nothing is
		// forwarded.
		int noOfRecords = Integer.valueOf((String)session.getAttribute(ATTR_RESULT_COUNT));
		if(noOfRecords == 0)
			return;
		// Column count comes from the first row and caps how many leading % signs can pick a
		// column.
		maxColumns = results.get(0).length;		
		System.gc();
		//Parse the search parameter
		String[] queryKey = this.parseSearchKey(request.getParameter(LOV_CALLED_SEARCHKEY), maxColumns);				
		// A "%" key clears any filter by pointing the subset attributes back at the full result.
		if("%".equals(queryKey[0])) {
				
			session.setAttribute(ATTR_RESULT_TMP ,session.getAttribute(ATTR_RESULT));
			session.setAttribute(ATTR_RESULT_COUNT_TMP, session.getAttribute(ATTR_RESULT_COUNT));
							
		} else { 
			String searchKey = queryKey[0];
			int column = Integer.parseInt(queryKey[1]);
			
			List<Object[]> rList = null;
			// condition1=1 searches every column; otherwise searching uses the column chosen by
			// parseSearchKey, which is 1 when no % prefix is given.
			if("1".equals(request.getParameter("condition1"))) {
				rList = this.searchResult(request,response,searchKey);
			}else {
				rList = this.searchResult(request,response,searchKey, column);
			}
			
			session.setAttribute(ATTR_RESULT_TMP, rList);
			session.setAttribute(ATTR_RESULT_COUNT_TMP, String.valueOf(rList.size()));
		}		
			RequestDispatcher rdisp = request.getRequestDispatcher(TMP_FILE_LOC + "/" + "BodyFrame.jsp");
			rdisp.forward(request, response);
	}

	/**
	 * Looks up the item's SQL, binds each sqlN value at position N-1, runs the query in a fresh
	 * Hibernate session and closes it afterwards.
	 */
	protected List<Object[]> initialResult(HttpServletRequest request,
			HttpServletResponse response,Map<String, String> paramList) 
	throws IOException {
		
		String qKey = paramList.get(LOV_CALLED_ITEM);
		String baseQuery = cfgObject.getQuery(qKey).getQuery();
		
		int pIdx = 0;
		String tmpStr = new String(baseQuery.trim());
		// Counts '?' marks only for the debug log, e.g. "a=? and b=?" gives 2; after the last
		// mark, substring(0) leaves the text unchanged until i reaches len.
		for(int i=0, len = tmpStr.length(); i<len & !"".equals(tmpStr); i++) {
			int idx = tmpStr.indexOf("?");
			if(idx != -1) {
				pIdx++;
			}
			tmpStr = tmpStr.substring(idx+1);
		}
		log.debug("Excepted paramters in query :"+pIdx);
		
		int qIdx = 0;
		Map<Integer, String> sqlParamList = new HashMap<Integer, String>();
		 
		for(Iterator<Map.Entry<String, String>> itr = paramList.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<String, String> entry = itr.next();
			StringBuffer sb = new StringBuffer(entry.getKey());
			sb.trimToSize();
			String tmp = sb.toString();
			tmp = tmp.toLowerCase();
			String val = entry.getValue();
			
			if(tmp.startsWith(LOV_CALLED_SQL)) {
				qIdx++;
				// Removes the "sql" prefix and keeps the number, so sql1=x binds x at position 0;
				// a suffix that is not a number throws NumberFormatException.
				sb.replace(0, LOV_CALLED_SQL.length(), "");
				Integer key = Integer.valueOf(sb.toString());
				sqlParamList.put(key - 1,val);	//Start with ZERO
			}
		}
		
		for(Iterator itr = sqlParamList.entrySet().iterator(); itr.hasNext();) {
			log.debug("==>" + itr.next());
		}		
		
		Session hbmSession = HibernateUtil.getSession();
		
		List<Object[]> resultList = this.executeQuery(hbmSession,baseQuery, sqlParamList);		
		
		HibernateUtil.closeSession();
		
		return resultList;
	}
	
	/**
	 * Always filters the full ATTR_RESULT list, not the last subset, so each search starts from
	 * all rows. The match is a case-insensitive substring test, and a null cell counts as "".
	 */
	protected List<Object[]> searchResult(HttpServletRequest request, HttpServletResponse response, String searchKey,int... columnNo) {
		List<Object[]> rList = (List<Object[]>)request.getSession().getAttribute(ATTR_RESULT);
		List<Object[]> sList = new ArrayList<Object[]>();
		
		// With no column argument whichCol is 0, meaning any column; column n tests cell n-1.
		int whichCol = columnNo.length>0?columnNo[0]:0;
		String tmp = null;
		
		if(whichCol == 0) {			
			for(Object[] cells : rList) {
				for(Object e : cells) {
					tmp = (e==null?"":e.toString().toLowerCase());
					if(tmp.indexOf(searchKey.toLowerCase()) != -1 ) {
						// The break stops checking a row once one cell matches, so each row is
						// added only once.
						sList.add(cells);break;
					}
				}
			}
		} else{
			for(Object[] cells : rList) {				
				tmp = (cells[whichCol -1] == null ? "":cells[whichCol-1].toString().toLowerCase());
				if(tmp.indexOf(searchKey.toLowerCase()) != -1) {
					sList.add(cells);
				}
			}			
		}
		return sList; 
	}
	
	/**
	 * Runs native SQL with 0-based positional parameters and makes every row an Object[]:
	 * multi-column results are returned as they come, single-column scalars are wrapped into
	 * one-element arrays, and an empty list is returned unchanged.
	 */
	protected List<Object[]> executeQuery(Session session,String query, Map<Integer, String> sqlParamList) {
		List<?> tmpList = null;
		List<Object[]> finalList = null;
		Query q = session.createSQLQuery(query);
		for(Iterator itr = sqlParamList.entrySet().iterator(); itr.hasNext();) {
			Map.Entry<Integer, String> entry = (Map.Entry) itr.next();
			q.setParameter(entry.getKey().intValue(), entry.getValue());
		}
					
		tmpList = q.list();
		final int size = tmpList.size();
		if(size > 0 && tmpList.get(0) instanceof Object[]) {
			finalList = (List<Object[]>)tmpList;
			log.debug("Returning Object Array");
		}else if(size>0 && tmpList.get(0) instanceof Object) {
			finalList = new ArrayList<Object[]>();
			Object[] row = null;
			for(int i=0; i<size; i++) {
				row = new Object[1];
				row[0] = tmpList.get(i);
				finalList.add(row);
			}
			log.debug("Returning Object");
			return finalList;
		}
		else{
			finalList = (List<Object[]>)tmpList;
			log.warn("Returning Other Type");
		}
		return finalList;
	}
	
	/**
	 * Returns {key, column}. Examples with maxCols 3: null or blank gives {"%","1"}, "abc" gives
	 * {"abc","1"}, "%%%" gives {"%","1"}, "%%abc" gives {"abc","2"}, and "%%%%%x" is capped to
	 * {"x","3"}.
	 */
	protected String[] parseSearchKey(String searchString,int maxCols) {
		String[] searchKey = new String[2];
		String tmpKey = "";
		int len = 0;
		int noOfPrcnt = 0;
				 
		tmpKey = (searchString == null || "".equals(searchString.trim())?"%":searchString.trim());
		if(!tmpKey.startsWith("%")) {
			searchKey[0] = tmpKey;
			searchKey[1] = "1";//DEFAULT
			return searchKey;
		}else if("%".equals(tmpKey)) {
			searchKey[0] = "%";
			searchKey[1] = "1";//DEFAULT
			return searchKey;	
		}
		
		len = tmpKey.length();
		// Counts the leading % signs; that count selects the 1-based column to search.
		while(noOfPrcnt < len && tmpKey.charAt(noOfPrcnt) == '%') {
			noOfPrcnt++;
		}
		
		if(noOfPrcnt == len) {
			searchKey[0] = "%";
			searchKey[1] = "1"; //Default
			return searchKey;
		}
		//Find which columnt to search
		if(noOfPrcnt > maxCols) {
			noOfPrcnt = maxCols;
		}			
		searchKey[0] = tmpKey.substring(noOfPrcnt);
		searchKey[1] = noOfPrcnt+"";
		return searchKey;
		
	}
	/**
	 * Overwrites any existing copy with the classpath resource /files/<fileName> and sets the
	 * shared file field to the target.
	 */
	protected void createTempScreenFiles(File dir,CreateRequiredFiles reqFiles,String fileName) 
	throws IOException{
		
		InputStream stream = null;
		file = new File(dir.getAbsoluteFile() + "/" + fileName);
		if(file.exists()) {
			file.delete();
		}
		
		stream = Lov.class.getResourceAsStream(TMP_FILE_LOC + "/" + fileName);
		StringBuffer sbuff = reqFiles.readFile(stream);
		reqFiles.writeFile(file.getAbsolutePath(),sbuff);
		stream.close();
		
	}
	
}
