/*
 * Loads the shared configuration once at class initialization and builds three named loggers from
 * it. The configuration comes from a ConfigurationFactory at the path in the eproject.config
 * system property; if that throws, it falls back to the bundled eproject.properties resource, then
 * to an empty configuration. Each SysLog reads <name>.handler and <name>.format, and Sys.debug
 * also reads <name>.level. It attaches one console, file or socket handler that formats through
 * EFormatter. The static block must come before the logger fields, because building a SysLog reads
 * config.
 */
package eproject;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationFactory;
import org.apache.commons.configuration.PropertiesConfiguration;

public final class Sys {
	public static final Configuration config;
	static {
		Configuration configuration;
		String confFile = System.getProperty("eproject.config");
		
		try {
			ConfigurationFactory factory = new ConfigurationFactory(confFile);
		    configuration = factory.getConfiguration();

		} catch (Exception e) {
			System.out.println("Warning: Not found config.xml");
			try (InputStream is = Sys.class.getResourceAsStream("/eproject/eproject.properties")) {
				PropertiesConfiguration pconf = new PropertiesConfiguration();
				pconf.load(is);
				configuration = pconf;
			} catch (ConfigurationException ce) {
				System.out.println("Warning: Not found eproject.properties");
				configuration = new PropertiesConfiguration();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				System.out.println("Warning: Not found eproject.properties");
				configuration = new PropertiesConfiguration();
			}
		}
		
		config = configuration;
	}
	
	private Sys(){}
	
	public static final SysLog err = new SysLog("Sys.err");
	public static final SysLog log = new SysLog("Sys.log");
	public static final SysLog debug = new SysLog("Sys.debug");
	
	public static class SysLog {
		
		private Logger log;
		private String name;
		
		/**
		 * Threshold for print(int, String): a message passes when this value is at least the
		 * argument.
		 */
		int level = 0;
		
		private SysLog(String name) {
			this.name = name;
			log = Logger.getLogger(name);
			
			// Keeps records from also reaching the root logger's handlers, which would print them
			// a second time.
			log.setUseParentHandlers(false);

			init();
		}
		
		private void init() {
			String handlerType = config.getString(name+".handler");
			String format = config.getString(name+".format");
			
			if(handlerType!=null)
				handlerType = handlerType.toLowerCase();
			else 
				handlerType = "console";
			
			if(format==null) format = "";
			
			// Sys.err and Sys.log get Integer.MAX_VALUE, so every leveled print passes. Sys.debug
			// uses its configured level; zero, negative or unreadable values become
			// Integer.MIN_VALUE, so nothing passes. E.g. level 10 lets debugTest (10) and
			// debugMonitor (5) through but not debugDefault (999).
			if(!name.equals("Sys.debug")) {
				level = Integer.MAX_VALUE;
			} else {
				try {
					level = config.getInt(name+".level");
					if(level<=0) level = Integer.MIN_VALUE;
				} catch (Exception e) { level = Integer.MIN_VALUE; }
			}
						
			// Logger.getLogger shares one logger per name, so this check stops a second handler
			// being attached to a logger that already has one.
			if(log.getHandlers().length==0) {
				Handler handler = null;
				Formatter formatter = new EFormatter(format);
				
				if("console".equals(handlerType)) {
					handler = new ConsoleHandler();
				} else if("file".equals(handlerType)) {
					try {
						String fileUrl	= config.getString(name+".file");
						// If reading any file setting or opening the file throws, the catch below
						// falls back to a console handler.
						int limit		= config.getInt(name+".file.limit");
						int count		= config.getInt(name+".file.count");
						boolean append	= config.getBoolean(name+".file.append");
						handler = new FileHandler(fileUrl, limit, count, append);
					} catch (Exception e) {
						System.out.println("::::: FileHandler replaced by ConsoleHandler because of Exception ::::");
						System.out.println(e.getMessage());
						handler = new ConsoleHandler();
					}
				} else if("socket".equals(handlerType)) {
					try {
						String host	= config.getString(name+".socket.host");
						int port	= config.getInt(name+".socket.port");
						handler = new SocketHandler(host,port);
					} catch (Exception e) {
						System.out.println("::::: SocketHandler replaced by ConsoleHandler because of Exception ::::");
						System.out.println(e.getMessage());
						handler = new ConsoleHandler();
					}
				}
				// unknown handler types fall back to the console
				if(handler == null) handler = new ConsoleHandler();
				// The handler accepts every level; filtering is done in print through the level
				// field.
				handler.setLevel(Level.ALL);
				handler.setFormatter(formatter);
				
				log.addHandler(handler);
			}
			
		}
		
		public void print(String msg) {
			// A logger named Sys.sys logs at a SysLevel carrying the field's value; every other
			// name logs at INFO regardless of level.
			if("Sys.sys".equals(name))
				log.log(new SysLevel(level), msg);
			else
				log.info(msg);
		}
		
		public void print(int level, String msg) {
			// For names other than Sys.sys, the message is logged only when this.level >= level.
			if("Sys.sys".equals(name))
				log.log(new SysLevel(level), msg);
			else if(this.level>=level) 
				log.info(msg);
		}
	}
	
	private static class EFormatter extends Formatter {
		private ArrayList msgList = new ArrayList();
		
		private EFormatter(String format) {
			// @message stands for the record text, @date{key} is a date pattern read from that
			// config key, and {key} is a config value inlined once here. E.g. "[{app}] @date{fmt}
			// - @message" with app=X parses to "[X] ", a date format, " - ", "@message".
			Pattern p = Pattern.compile("@message|(@date\\{([^\\}]+)\\})|(\\{([^\\}]+)\\})");
			Matcher m = p.matcher(format);

			StringBuffer sb = new StringBuffer();
			int i = 0;
			
			while(m.find()) {
				if(m.group(2)!=null) {
					// Pending literal text is flushed before each date or message token, so the
					// list keeps the template's order.
					sb.append(format.substring(i, m.start()));
					
					SimpleDateFormat sf = new SimpleDateFormat(Sys.config.getString(m.group(2)));
					msgList.add(sb.toString());
					msgList.add(sf);
					sb.delete(0, sb.length());
				} else if(m.group(4)!=null) {
					sb.append(format.substring(i, m.start()));
					sb.append(Sys.config.getString(m.group(4)));
				} else {
					sb.append(format.substring(i, m.start()));
					msgList.add(sb.toString());
					msgList.add(m.group());
					sb.delete(0, sb.length());
				}
				i = m.end();
			}

			sb.append(format.substring(i));
			// Text after the last token becomes the final literal.
			if(sb.length()>0) msgList.add(sb.toString());
		}
		
		public String format(LogRecord record) {
			StringBuffer sb = new StringBuffer();
			String message = record.getMessage();
			
			for(int i=0; i<msgList.size(); i++) {
				Object obj = msgList.get(i);
				if(obj instanceof SimpleDateFormat) {
					// The date comes from the record's timestamp, not the time of formatting.
					sb.append(((SimpleDateFormat)obj).format(new Date(record.getMillis())));
				} else if("@message".equals(obj)) {
					sb.append(message);
				} else {
					sb.append(obj);
				}
			}
			sb.append("\n");
			return sb.toString();
		}
	}
}
