package eproject.tool;

import eproject.util.DataDictionary;
import eproject.util.FileUtil;
import eproject.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 소스를 생성하는 클래스.
 */

public class SrcGenerator {

	private int colNum = 0;
	private String[] cols = null;
	private ArrayList rows = new ArrayList();
	private DataDictionary global = new DataDictionary();

	private String path;

	/**
	 * SrcGenerator 생성자. 
	 * @param path 소스 생성시 템플릿을 읽을 절대패스.
	 */
	public SrcGenerator(String path) {
		this.path = path;
	}

	/**
	 * 파일 리스트 파일로부터 임포트된 데이터셋을 관리하기 위한 필드명들을 저장한다.
	 * @param cols 필드명들.
	 */
	public void setCols(String[] cols) {
		// The first call keeps the given array and sets colNum. Later calls overwrite names in
		// place and never change colNum. In main this runs after addRows, so colNum becomes 5 even
		// if the rows were built narrower.
		if (this.cols == null) {
			this.cols = cols;
			colNum = cols.length;
		} else {
			for (int i = 0; i < colNum && i < cols.length; i++) {
				this.cols[i] = cols[i];
			}
		}
	}

	/**
	 * 파일리스트로부터 임포트된 데이터셋의 특정 행열에 저장된 값을 얻어온다.
	 * @param row 행 index.
	 * @param colName 열 이름.
	 * @return 행열에 저장된 값.
	 */
	public String getCol(int row, String colName) {
		return getCol(row, getColIndex(colName));
	}

	private int getColIndex(String colName) {
		try {
			for (int i = 0; i < cols.length; i++) {
				if (colName.equals(cols[i])) {
					return i;
				}
			}
		} catch (Exception e) {
		}
		// An unknown name, null names or null cols all give column 0, so getCol then returns the
		// first column.
		return 0;
	}

	/**
	 * 파일리스트로부터 임포트된 데이터셋의 특정 행열에 저장된 값을 얻어온다.
	 * @param row 행 index.
	 * @param col 열 index.
	 * @return 행열에 저장된 값.
	 */
	public String getCol(int row, int col) {
		try {
			// Any row or column out of range gives null instead of an exception.
			return ((String[])rows.get(row))[col];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 파일리스트로부터 임포트된 데이터셋의 특정 행에 저장된 문자열들을 얻어온다.
	 * @param row 행 index.
	 * @return 행의 문자열들.
	 */
	public String[] getRow(int row) {
		try {
			return (String[])rows.get(row);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 파일리스트로부터 임포트된 행 갯수를 얻어온다.
	 * @return 행의 갯수.
	 */
	public int getRowNum() {
		return rows.size();
	}

	/**
	 * 파일리스트로부터 임포트된 열 갯수를 얻어온다.
	 * @return 열의 갯수.
	 */
	public int getColNum() {
		return colNum;
	}

	/**
	 * 파일 리스트 파일로부터 임포트된 데이터셋에 행을 하나 추가한다.
	 * @param row 추가될 행 데이터(실제 열의 갯수와 열 갯수이하.)
	 */
	public void addRow(String[] row) {
		rows.add(row);
	}

	/**
	 * 파일 리스트 파일로부터 임포트된 데이터셋에 행을 여러개 추가한다.
	 * @param fileName 파일 리스트 파일명.
	 * @throws Exception 처리실패시 예외.
	 */
	public void addRows(String fileName) throws Exception {
		addRows(fileName, null);
	}

	/**
	 * 파일 리스트 파일로부터 임포트된 데이터셋에 행을 여러개 추가한다.
	 * @param fileName 파일 리스트 파일명.
	 * @param divider 열 구분자. ex) "\t"
	 * @throws Exception 처리실패시 예외.
	 */
	public void addRows(String fileName, String divider) throws Exception {
		String source = FileUtil.read(path + fileName);
		// A final line with no trailing newline is not matched and is dropped. Empty lines are
		// skipped.
		String pgExp = "([^\n]+)\n";
		divider = (divider == null) ? "\t" : divider; // default

		ArrayList lines = new ArrayList();
		Matcher pm = null;

		pm = Pattern.compile(pgExp).matcher(source);
		while (pm.find()) {
			if (pm.group(1) != null) lines.add(pm.group(1));
		}

		for (int i = 0; i < lines.size(); i++) {
			ArrayList list = new ArrayList();
			String line = (String)lines.get(i);
			// The divider goes inside a character class, so a multi-character divider splits on
			// any of its characters. Empty fields stay: "a\t\tb" gives three fields.
			String[] fields = line.split("[" + divider + "]", -1);
			for (int k = 0; k < fields.length; k++) list.add(fields[k]);

			// 초기 헤드파일 없이 체계를 설정하는 것임으로.
			if (i == 0 && cols == null) {
				colNum = list.size();
			}

			// Every row is colNum wide. Shorter lines are padded with null, and longer lines are
			// cut off.
			String[] row = new String[colNum];
			for (int j = 0; j < colNum; j++) {
				try {
					row[j] = (String)list.get(j);
				} catch (Exception e) {
					row[j] = null;
				}
			}

			rows.add(row);
		}
	}


	/**
	 * String 타입의 소스를 템플릿변수를 참조하여 바인딩한다.
	 * ${var} 데이터변수 전환. @{fileName} 파일 임포트.
	 * @param source 소스 문자열.
	 * @param dic 데이터사전.
	 * @return 바인딩된 소스.
	 * @throws Exception 처리실패시 예외.
	 */
	public String bind(String source, DataDictionary dic) throws Exception {
		DataDictionary nDic = globalBind(dic);
		StringBuffer sb = new StringBuffer();
		String varExp = "@\\{(\\s*([^}\\s]+)\\s*)\\}|\\$\\{(\\s*([^}\\s]+)\\s*)\\}";

		Matcher pm = null;
		String value = null;

		pm = Pattern.compile(varExp).matcher(source);
		while ( pm.find() ) {
			value = "";
			if (pm.group(2) != null) {
				value = importFile(pm.group(2), dic);
			} else if (pm.group(4) != null) {
				// Lookup order is the call's dictionary, then the resolved globals. An unknown
				// name becomes "__S_{name}", so it survives as "${name}" in the output.
				value = dic.get(pm.group(4), nDic.get(pm.group(4), "__S_{" + pm.group(4) + "}"));
			}
			// appendReplacement reads "$" as a group reference, so a "$" in the value is stored as
			// "__S_" and turned back at the end. As a result, any literal "__S_" in the template
			// or in a value also comes out as "$".
			pm.appendReplacement(sb, Matcher.quoteReplacement(value.replaceAll("\\$", "__S_")));			
		}
		pm.appendTail(sb);
		return sb.toString().replaceAll("__S_", "\\$");
	}

	/**
	 * String 타입의 소스를 템플릿변수를 참조하여 바인딩한다.
	 * ${var} 데이터변수 전환. @{fileName} 파일 임포트.
	 * @param source 소스 문자열.
	 * @param dic 데이터사전.
	 * @return 바인딩된 소스.
	 * @throws Exception 처리실패시 예외.
	 */
	private String globalBind(String source, DataDictionary dic) throws Exception {
		StringBuffer sb = new StringBuffer();
		String varExp = "@\\{(\\s*([^}\\s]+)\\s*)\\}|\\$\\{(\\s*([^}\\s]+)\\s*)\\}";

		Matcher pm = null;
		String value = null;

		pm = Pattern.compile(varExp, Pattern.MULTILINE).matcher(source);
		while ( pm.find() ) {
			value = "";
			if (pm.group(2) != null) {
				value = importFile(pm.group(2), dic);
			} else if (pm.group(4) != null) {
				// Unlike bind, an unknown name here resolves to an empty string. A global that
				// points to another global gets that global's raw text, so there is only one level
				// of substitution.
				value = dic.get(pm.group(4), global.get(pm.group(4),""));
			}
			pm.appendReplacement(sb, Matcher.quoteReplacement(value.replaceAll("\\$", "__S_")));			
		}
		pm.appendTail(sb);
		return sb.toString().replaceAll("__S_", "\\$");
	}

	/**
	 * The globals are resolved again on every bind call against the current dic, so global values
	 * may refer to per-row variables.
	 */
	private DataDictionary globalBind(DataDictionary dic) throws Exception {
		DataDictionary newDic = new DataDictionary();
		Iterator it = global.keys();
		while (it.hasNext()) {
			String key = (String)it.next();
			String value = global.get(key);
			if (value.indexOf("${") >= 0 || value.indexOf("@{") >= 0) {
				newDic.set(key, globalBind(value, dic));
			} else {
				newDic.set(key, value);
			}
		}
		return newDic;
	}

	/**
	 * 소스생성시 변수들을 치환할 전역적인 변수들을 담고있는 파일을 읽어들인다.
	 * @param fileName 읽어들일 데이터 파일명.
	 * @return 데이터 파일의 내용.
	 * @throws Exception 처리시 발생한 예외.
	 */
	public HashMap readDataFile(String fileName) throws Exception {
		String source = FileUtil.read(path + fileName);
		// Blocks go straight into global, so the data file overrides earlier globals such as
		// __date.
		return readData(source, global);
	}

	/**
	 * catch된 데이터블럭들을 읽어들인다. 데이터블럭은 데이터가 들어있는 영역을 말함. <br>
	 * 데이터블럭 시작<br>
	 * 	&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;varName:[ <br>
	 * 	rgsabsd <br>
	 * 	]:end  <br>
	 * 데이터블럭 끝<br>
	 * {@code catch한 데이터블럭들을 읽어들인다. 리턴자료구조 HashMap(key,dataDic(value)<br>
	 * 						key는 '데이터블럭이름'주요) }
	 * @param source 데이터블럭이 들어있는 파일내용.
	 * @return 데이터블럭의 내용.
	 * @throws Exception 처리시 발생한 예외.
	 */
 	public HashMap readData(String source, DataDictionary dic) throws Exception {
		int s = -1, e = -1;
		String key = null;
		String blockExp = "(\\s*([^:\\s]+)\\s*:\\[[^\n]*\n)|(\\s*\\]:end[^\n]*\n)";
		Matcher pm = null;
		HashMap scope = new HashMap();
		
		pm = Pattern.compile(blockExp).matcher(source);
		while (pm.find()) {
			// A start line inside an open block is ignored, and an "]:end" line outside a block is
			// ignored.
			if (s > 0 && pm.group(2) == null) {
				e = pm.start();	
				// parseData fills and returns the dic passed in, so every block in the map holds
				// the same dictionary with the entries of all blocks. The end match begins at the
				// newline before "]:end", and e+1 keeps that newline with the content.
				scope.put(key, parseData(source.substring(s, e+1), dic));
				s = -1;
			} else if(s < 0){
				s = pm.end();
				key = pm.group(2);
			}
		}
		return scope;
	}

	/** 
	 * 데이터블럭을 source에서 제거한다.
	 * @param source 데이터블럭들을 포함하는 소스.
	 * @return 데이터블럭을 제거한 없는 source.
	 */
	public String removeDataBlock(String source) {
		int s = -1, e = 0;
		StringBuffer sb = new StringBuffer();
		String blockExp = "(\\s*([^:\\s]+)\\s*:\\[[^\n]*\n)|(\\s*\\]:end[^\n]*\n)";
		Matcher pm = null;
		
		pm = Pattern.compile(blockExp).matcher(source);
		while (pm.find()) {
			// A removed block runs from the start of its start line, including leading whitespace,
			// through the newline after "]:end".
			if (s >= 0 && pm.group(2) == null) {
				sb.append(source.substring(e, s));
				e = pm.end();	
				s = -1;
			} else if(s < 0){
				s = pm.start();
			}
		}
		// With no complete block, the source is returned unchanged. A block left unclosed at the
		// end stays in the output.
		if (e <= 0) return source;
		if (e > 0	) sb.append(source.substring(e));
		return sb.toString();
	}

	/**
	 * 소스 템플릿 파일을 읽어들이고 변수들을 치환한다.
	 * @param fileName 소스 템플릿 파일명.
	 * @param dic 소스 템플릿 파일내부에서 사용되는 변수들.
	 * @return 변수들이 치환된 소스.
	 * @throws Exception 처리시 발생한 예외.
	 */
	public String readFile(String fileName, DataDictionary dic) throws Exception {
		return importFile(fileName, dic);
	}


	/**
	 * 치환 변수시 참조할 전역 변수를 설정한다. 변수는 ${var} 형태로 참조가 가능하다.
	 * @param key 변수명.
	 * @param value 설정값.
	 */
	public void setGlobal(String key, String value) {
		global.set(key, value);
	}


/*---------------- private ----------------*/
	/**
	 * 소스 템플릿 파일을 읽어들이고 변수들을 치환한다.
	 * @param fileName 소스 템플릿 파일명.
	 * @param dic 소스 템플릿 파일내부에서 사용되는 변수들.
	 * @return 변수들이 치환된 소스.
	 * @throws Exception 처리시 발생한 예외.
	 */
	private String importFile(String fileName, DataDictionary dic) throws Exception {
		String source = FileUtil.read(path + fileName);
		// Data blocks in the template are parsed into dic before binding. Because bind checks dic
		// first, they override globals.
		HashMap map = readData(source, dic);

		if (map.size() > 0) {
			Iterator it = map.keySet().iterator();
			// 데이터블럭이 하나면 그 내용을 바로 사전에 병합하고, 여러개면 블럭이름별로 설정한다.
			if (map.size() != 1) {
				while(it.hasNext()) {
					String key = (String)it.next();
					dic.set(key, map.get(key));
				}
			} else {
				// A single block's entries are merged straight into dic. Several blocks are stored
				// under their block names.
				dic.set((DataDictionary)map.get(it.next()));
			}
		}

		return bind(removeDataBlock(source), dic);
	}

	private DataDictionary parseData(String source, DataDictionary dic) throws Exception {
		// Removes "<:# ... #:>" comments before parsing. The match is greedy within a line, so two
		// comments on one line also remove the text between them.
		source = source.replaceAll("<:#.+#:>", "");
		String dataExp = "<:\\s*([^\\s]+)\\s*:>";
		Matcher pm = null;

		String key = null;
		int s = -1, e = -1;
		pm = Pattern.compile(dataExp).matcher(source);
		while (pm.find()) {
			if (s > 0) {
				e = pm.start();	
				// Text before the first "<:key:>" marker is ignored. Values are bound against the
				// same dic, so an entry can use ${earlier} but not a later key.
				dic.set(key, trimBind(source.substring(s, e).trim(), dic));
			}
			s = pm.end();
			key = pm.group(1);
		}
		if (s > 0) dic.set(key, trimBind(source.substring(s).trim(), dic));
		return dic;
	}

	/**
	 * 데이터블럭의 첫번째 주석이후부터 마지막 주석이전까지 추출할때, 라인단위로 바인딩할때 남는 공백처리
	 * @param text 치환될 문자열.
	 * @param data 데이터사전.
	 * @return 변수들이 치환되고 공백이 처리된 소스.
	 * @throws Exception 처리시 발생한 예외.
	 */
	private String trimBind(String text, DataDictionary data) throws Exception {
				// 문자열 시작과 끝에 줄바꿈 및 공백가 있을경우 무시(\n,\t,,\s)
				String trimExp =  "(^(\\\\[tns])+)|((\\\\[tns])+$)";
				Pattern p = Pattern.compile(trimExp);
				Matcher pm = p.matcher(text);
				int s = 0, e = text.length();
				String sSpace = "", eSpace = "";

				while (pm.find()) {
					if (pm.group(1) != null) {
						sSpace = pm.group(1).replaceAll("\\\\n", "\n").replaceAll("\\\\t", "\t").replaceAll("\\\\s", " ");
						s = pm.end();
					} else if (pm.group(3) != null) {
						eSpace = pm.group(3).replaceAll("\\\\n", "\n").replaceAll("\\\\t", "\t").replaceAll("\\\\s", " ");
						e = pm.start();
					}
				}
				return bind(sSpace + text.substring(s, e) + eSpace, data);
	}

	public static void main(String[] args) throws Exception {
		int error = 0;
		String option = "-f";
		String fileName = null;
		String dataFile = null;
		String path = System.getProperty("user.dir") + File.separator;
		String outPath = null;
		File file = null;

		if (args.length > 0) {
			if (args[0].startsWith("-") == true) {
				option = args[0];
				if (args.length > 1) {
					file = new File(args[1]);
					if (file.isDirectory() == true) {
						outPath = args[1];
						if (args.length > 2) {
							file = new File(args[2]);
							if (file.isDirectory() == true ) {
								path = args[2];
								if (args.length > 3) {
									fileName = args[3];
									if (args.length > 4) {
										dataFile = args[4];
									}
								} else {
									error = 3;
								}
							} else {
								fileName = args[2];
								if (args.length > 3) {
									dataFile = args[3];
								}
							}
						} else {
							error = 2;
						}
					} else {
						error = 4;
					}
				} else {
					error = 1;
				}
			} else {
				file = new File(args[0]);
				if (file.isDirectory() == true && args.length > 1) {
					outPath = args[0];
					file = new File(args[1]);
					if (file.exists() == true) {
						if (file.isDirectory() == true) {
							path = args[1];
							if (args.length > 2) {
								fileName = args[2];
								if (args.length > 3) {
									dataFile = args[3];
								}
							} else {
								error = 2;
							}
						} else {
							fileName = args[1];
							if (args.length > 2) {
								dataFile = args[2];
							}
						}
					} else {
						error = 4;
					}
				} else {
					error = 3;
				}
			}
		} else {
			error = 1;
		}

		System.out.println("  option: " + option);
		System.out.println(" outPath: " + outPath);
		System.out.println("    path: " + path);
		System.out.println("fileName: " + fileName);
		System.out.println("dataFile: " + dataFile + "\n");

		if (error == 0) {
			SrcGenerator sc = new SrcGenerator(path);
			// Set before the data file is read, so the data file may replace it.
			sc.setGlobal("__date", StringUtil.getCurDateStr("yyyy.MM.dd"));
			if (dataFile != null) {
				HashMap data = sc.readDataFile(dataFile);
				Iterator it = data.keySet().iterator();
				while (it.hasNext()){
					String key = (String)it.next();
					DataDictionary gDic = (DataDictionary)data.get(key);
					Iterator it2 = gDic.keys();
					while (it2.hasNext()) {
						key = (String)it2.next();
						sc.setGlobal(key, gDic.get(key));
					}
				}
			}
			if ("-t".equals(option) == true) {
				try {
					DataDictionary dic = new DataDictionary();
					String result = sc.readFile(fileName, dic);
					try {
						FileUtil.write(outPath, fileName, result, null);
						System.out.println(path + fileName + " 생성됨.");
					} catch (Exception e) {
						System.out.println(path + fileName + " 생성 실패.");
					}
				} catch (Exception e) {
					System.out.println(path + fileName + " 읽기 실패.");
				}
			} else {
				sc.addRows(fileName, "\t");

				String[] cols = {"pgName", "dirPath", "fileName", "pgDesc", "createdBy"};
				sc.setCols(cols);

				for (int i = 0; i < sc.getRowNum(); i++) {
					String dir = sc.getCol(i, "dirPath");
					String fileNm = sc.getCol(i, "fileName");
					// Rows with an empty fileName are skipped. dirPath prefixes both the template
					// path and the output directory.
					if (fileNm != null && fileNm.trim().length() != 0) {
						DataDictionary dic = new DataDictionary();
						dic.set("pgName", sc.getCol(i, "pgName"));
						dic.set("dirPath", sc.getCol(i, "dirPath"));
						dic.set("fileName", sc.getCol(i, "fileName"));
						dic.set("pgDesc", sc.getCol(i, "pgDesc"));
						dic.set("createdBy", sc.getCol(i, "createdBy"));
						try {
							String result = sc.readFile(dir+fileNm, dic);
							try {
								FileUtil.write(outPath+dir, fileNm, result, null);
								System.out.println(path+dir+fileNm+" 생성됨.");
							} catch (Exception e) {
								System.out.println(path+dir+fileNm+" 생성 실패.");
							}
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println(e.getMessage());
							System.out.println(path+dir+fileNm+" 읽기 실패.");
						}
					}
				}
			}
		} else {
			// Codes 1 to 3 print usage. Code 4 reports the file or directory that was not found.
			if (error <= 3) {
				System.out.println("사용법: ");
				System.out.println("SrcGenerator [옵션] 소스생성절대패스 [절대패스] 파일리스트파일명|템플릿파일명 [데이터파일명]");
				System.out.println("\t옵션 : 디폴트 -f");
				System.out.println("\t\t-f : 파일리스트파일에 작성된 템플릿들을 대상으로 소스생성한다.");
				System.out.println("\t\t-t : 템플릿파일 단위로 소스생성한다.");
				System.out.println("\t소스생성절대패스 : 소스가 생성되는 절대패스 지정. 생성되는 파일은 템플릿명과 같음.");
				System.out.println("\t절대패스 : 생략하면 현재 디렉토리까지가 절대패스로 된다.");
			} else {
				System.out.println("[error:" + error + "] " + file + " 파일(디렉토리)을 찾을 수 없습니다.");
			}
		}
	}
}
