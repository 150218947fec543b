/*
 * Computes date strings for tests from a template whose runs of y, m and d mark year, month and
 * day. It can give today, the next business day, the next given weekday, the next national
 * holiday, or the nearest business day on or around a given date. Business days skip weekday names
 * listed as fixed days off and national holiday dates; both are read lazily from a holidays JSON
 * file into static lists shared by all calls. Each public method takes its template in strs[0] and
 * formats the result through lengthList and toDateString; the searches scan at most 31 days and
 * return null when nothing matches.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.test.Tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DayForTest
 */
public class DayForTest {
  /**
   * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday is 0; the fixed days off must use these
   * lower-case English names.
   */
  protected static String[] weekday_name   = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
  /**
   * Same order as weekday_name; nextWeekday accepts these exact names as an alternative.
   */
  protected static String[] weekday_jname  = {"日曜日", "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日"};
  
  /**
   * Null until initDayForTest loads it. Dates must be written year/month/day without zero padding,
   * e.g. 2024/1/8, because the searches build their keys with Integer.toString.
   */
  private static ArrayList<String> s_national_holidays=null;
  /**
   * Weekday names, such as saturday, that are never business days.
   */
  private static ArrayList<String> s_holidays=null;
  
  public static void initDayForTest(){
	    // If no holidays_*.txt file is found, both lists stay null, so every later lookup tries
	    // the load again.
	    File t_holidayfile=Tool._libfile("$LIBDIR\\holidays_*.txt");
	    if(t_holidayfile!=null && t_holidayfile.exists()){
	        try{
	            FileReader t_r=new FileReader(t_holidayfile);
	            String t_line="";String t_json="";
	            BufferedReader t_buf=new BufferedReader(t_r);
	            while((t_line = t_buf.readLine())!=null){
	                // Lines are joined with no separator, so the JSON is parsed as one string.
	                t_json+=t_line;
	            }
	            t_buf.close();
	            t_r.close();
	            if(t_json!=null && t_json.length()>0){
	                @SuppressWarnings("unchecked")
	                HashMap<String,ArrayList<String>> _map=(HashMap<String,ArrayList<String>>)Tool.getObjectfromJSON(HashMap.class, t_json);
	                if(_map==null)return;
	                s_national_holidays=_map.get("nationals");
	                s_holidays=_map.get("holidays");
	            }
	            return  ;
	        }catch(IOException e){
	            Tool.logIfDebug(e,e.getMessage());
	        }
	    }
  }
  protected static ArrayList<String> fixedDayOff(){
	  // Returns an empty list instead of null, so callers can call contains directly.
	  if(s_holidays==null)initDayForTest();
	  ArrayList<String> t_list=s_holidays;
	  if(t_list==null)t_list= new ArrayList<String>();
      return t_list;
  }
  protected static ArrayList<String> nationalHolidays(){
	  if(s_national_holidays==null)initDayForTest();
	  ArrayList<String> t_list=s_national_holidays;
	  if(t_list==null)t_list= new ArrayList<String>(); 
      return t_list;
  }
  protected static String replace(Pattern pat,String str,int val){
      Matcher t_m=pat.matcher(str);
      if(t_m.find()){
          return t_m.replaceFirst(Integer.toString(val));
      }
      return str;      
  }
  

  /**
   * Returns the lengths of the first run of y, m and d in that order, with 0 when a run is absent;
   * for yyyy/mm/dd this is [4, 2, 2], and for yy-m-d it is [2, 1, 1].
   */
  protected static ArrayList<Integer> lengthList(String fmt){
      ArrayList<Integer> t_list = new ArrayList<Integer>();
      Pattern t_pat=Pattern.compile("^.*?[^ymd]*?(y+)[^ymd]*?.*?$");
      Matcher t_m=t_pat.matcher(fmt);
      if(t_m.find()){
          t_list.add(t_m.group(1).length());
      }else{
          t_list.add(0);
      }
      t_pat=Pattern.compile("^.*?[^ymd]*?(m+)[^ymd]*?.*?$");
      t_m=t_pat.matcher(fmt);
      if(t_m.find()){
          t_list.add(t_m.group(1).length());
      }else{
          t_list.add(0);
      }
      t_pat=Pattern.compile("^.*?[^ymd]*?(d+)[^ymd]*?.*?$");
      t_m=t_pat.matcher(fmt);
      if(t_m.find()){
          t_list.add(t_m.group(1).length());
      }else{
          t_list.add(0);
      }
      return t_list;
      
  }
  /**
   * Pads to four and two digits, then replaces the first y, m and d runs with that many trailing
   * digits. With yy/m/dd and 2024-12-05 the result is 24/2/05, because a single month letter keeps
   * only the last digit of 12.
   */
  protected static String toDateString(String template,ArrayList<Integer> lenlist,int year,int month,int day){
    String str_y=String.format("%04d", year);
    String str_m=String.format("%02d",month);
    String str_d=String.format("%02d",day);
    if(lenlist.get(0)>0){
        template=template.replaceFirst("y+", str_y.substring(str_y.length()-lenlist.get(0),str_y.length()));
    }
    if(lenlist.get(1)>0){
        template=template.replaceFirst("m+", str_m.substring(str_m.length()-lenlist.get(1),str_m.length()));
    }
    if(lenlist.get(2)>0){
        template=template.replaceFirst("d+", str_d.substring(str_d.length()-lenlist.get(2),str_d.length()));
    }
    return template;
  }

  /**
   * 本日を取得する<br>
   * @param  strs ストリング配列
   *           strs[0] 日付Template
   * @return 日付のストリング
   * @pattern 日付のパターン
   *          yyyy mm dd のパターンです。
   */  
  public static String today(String[] strs) {
      String day_template=strs[0];
      ArrayList<Integer> f_list = lengthList(day_template);
      
      Calendar t_clndr = Calendar.getInstance();
      int t_year = t_clndr.get(Calendar.YEAR);
      // Calendar months are zero-based, hence the plus one.
      int t_month = t_clndr.get(Calendar.MONTH) + 1;
      int t_day = t_clndr.get(Calendar.DAY_OF_MONTH);
      
      return toDateString(day_template,f_list,t_year,t_month,t_day);
      
  }
  
  
  /**
   * 次の営業日を取得する<br>
   * @param  strs ストリング配列
   *           strs[0] 日付Template
   * @return 日付のストリング
   */
  public static String nextBusinessDay(String[] strs){

      String day_template=strs[0];
      ArrayList<Integer> f_list = lengthList(day_template);
      
      Calendar t_clndr = Calendar.getInstance();
      // Starts with today itself, so today is returned when it is a business day; after 31
      // non-business days it gives up with null.
      for(int i=0;i<31;i++){
          String x_year =Integer.toString(t_clndr.get(Calendar.YEAR));
          String x_month=Integer.toString(t_clndr.get(Calendar.MONTH) + 1);
          String x_day=Integer.toString(t_clndr.get(Calendar.DAY_OF_MONTH));
          int w_day=t_clndr.get(Calendar.DAY_OF_WEEK)-1;
          if(!fixedDayOff().contains(weekday_name[w_day])){
              // The key mirrors the unpadded holiday format, e.g. 2024/5/3.
              if( !nationalHolidays().contains(x_year+"/"+x_month+"/"+x_day)){
                  return toDateString(day_template,f_list,t_clndr.get(Calendar.YEAR),t_clndr.get(Calendar.MONTH) + 1,t_clndr.get(Calendar.DAY_OF_MONTH));
              }
          }
          t_clndr.add(Calendar.DAY_OF_MONTH, 1);
      }
  	  return null;
  }

  /**
   * 次の曜日の日付を取得する。<br>
   * @param  strs ストリング配列
   *           strs[0] 日付Template
   *           strs[1] 曜日名
   * @return 日付のストリング
   */
  public static String nextWeekday(String[] strs){
  	  // Too few arguments yields an error text rather than null.
  	  if(strs.length<2){
  		 Tool.logIfDebug(null, "ERROR: unexpected # of arguments @nextWeekday");
  		 return "ERROR: unexpected # of arguments @nextWeekday";
  	  }
  	  
  	  String day_template=strs[0];
  	  ArrayList<Integer> f_list = lengthList(day_template);
  	  
      Calendar t_clndr = Calendar.getInstance();
      for(int i=0;i<31;i++){
          int w_day=t_clndr.get(Calendar.DAY_OF_WEEK)-1;
          // Matches the English name in any case, or the Japanese name exactly; today counts, so
          // asking for today's weekday returns today.
          if(strs[1].toLowerCase().equals(weekday_name[w_day]) || strs[1].equals(weekday_jname[w_day])){
              return toDateString(day_template,f_list,t_clndr.get(Calendar.YEAR),t_clndr.get(Calendar.MONTH) + 1,t_clndr.get(Calendar.DAY_OF_MONTH));
          }
          t_clndr.add(Calendar.DAY_OF_MONTH, 1);
      }
  	  return null;
  }
  /**
   * 次の祝日を取得する<br>
   * @param  strs ストリング配列
   *           strs[0] 日付Template
   * @return 日付のストリング
   */
  public static String nextHoliday(String[] strs){
	    String day_template=strs[0];
	    ArrayList<Integer> f_list = lengthList(day_template);
	    
	    Calendar t_clndr = Calendar.getInstance();
	    for(int i=0;i<31;i++){
	        String x_year =Integer.toString(t_clndr.get(Calendar.YEAR));
	        String x_month=Integer.toString(t_clndr.get(Calendar.MONTH) + 1);
	        String x_day=Integer.toString(t_clndr.get(Calendar.DAY_OF_MONTH));
	        // Only the national list is consulted; fixed days off play no part here.
	        if( nationalHolidays().contains(x_year+"/"+x_month+"/"+x_day)){
                 return toDateString(day_template,f_list,t_clndr.get(Calendar.YEAR),t_clndr.get(Calendar.MONTH) + 1,t_clndr.get(Calendar.DAY_OF_MONTH));
	        }
	        t_clndr.add(Calendar.DAY_OF_MONTH, 1);
	    }
	    return null;
  }
  /**
   * 引数日付の、次の営業日を取得する<br>
   * @param  strs ストリング配列
   *           strs[0] 日付Template
   *           strs[1] 基準となる日付
   * @return 指定日付を含む日付のストリング
   */
  public static String nextBusinessDayAfter(String[] strs){
      return lookupBusinessDayAround(strs,1);
  }
  /**
   * 引数日付の、前の営業日を取得する<br>
   * @param  strs ストリング配列
   *           strs[0] 日付Template
   *           strs[1] 基準となる日付
   * @return 指定日付を含む日付のストリング
   */
  public static String nextBusinessDayBefore(String[] strs){
      return lookupBusinessDayAround(strs,-1);
  }
  
  /**
   * Parses str_date using the literal text around each field in the template, takes any field it
   * cannot parse from today, and moves a past date forward.
   */
  private static Integer[] getDateFromString(String template,String str_date){
      String reg_y="";
      // For template yyyy/mm/dd the three regexes become ^(\d+)/ then /(\d+)/ then /(\d+)$, with
      // the separators quoted, so 2024/3/5 yields 2024, 3 and 5.
      Pattern pat_y=Pattern.compile("([^ymd]*)y+([^ymd]*)");
      Matcher t_m=pat_y.matcher(template);
      if(t_m.find()){
          // A field with no literal text on either side, as in a template of only yyyy, gets no
          // regex and keeps today's value; an empty side is anchored with ^ or $.
          if(t_m.group(1).length()>0 || t_m.group(2).length()>0){
              if(t_m.group(1).length()==0){reg_y="^";
              }else{
                reg_y=Pattern.quote(t_m.group(1));
              }
              reg_y+="(\\d+)";
              if(t_m.group(2).length()==0){reg_y+="$";
              }else{
                reg_y+=Pattern.quote(t_m.group(2));
              }
          }
      }
      String reg_m="";
      Pattern pat_m=Pattern.compile("([^ymd]*)m+([^ymd]*)");
      t_m=pat_m.matcher(template);
      if(t_m.find()){
        if(t_m.group(1).length()>0 || t_m.group(2).length()>0){
            if(t_m.group(1).length()==0){reg_m="^";
            }else{reg_m=Pattern.quote(t_m.group(1));}
            reg_m+="(\\d+)";
            if(t_m.group(2).length()==0){reg_m+="$";
            }else{reg_m+=Pattern.quote(t_m.group(2));}
        }
      }

      String reg_d="";
      Pattern pat_d=Pattern.compile("([^dym]*)d+([^ymd]*)");
      t_m=pat_d.matcher(template);
      if(t_m.find()){
          if(t_m.group(1).length()>0 || t_m.group(2).length()>0){
              if(t_m.group(1).length()==0){reg_d="^";
              }else{reg_d=Pattern.quote(t_m.group(1));}
              reg_d+="(\\d+)";
              if(t_m.group(2).length()==0){reg_d+="$";
              }else{reg_d+=Pattern.quote(t_m.group(2));}
          }
      }
      Calendar t_clndr = Calendar.getInstance();
      Integer x_year =t_clndr.get(Calendar.YEAR);
      Integer x_month=t_clndr.get(Calendar.MONTH) + 1;
      Integer x_day=t_clndr.get(Calendar.DAY_OF_MONTH);
      String str_year=x_year.toString();
      String str_month=x_month.toString();
      String str_day=x_day.toString();
      t_clndr.set(x_year, x_month-1, x_day);
      // 2 means the year was parsed, 1 that the year came from today, and 0 that the month came
      // from today; a month miss overrides the year state.
      int status=2;
      Pattern t_pat=Pattern.compile(reg_y);
      t_m=t_pat.matcher(str_date);
      if(reg_y.length()>0 && t_m.find()){
          str_year=t_m.group(1);
      }else{
          status=1;
      }
      t_pat=Pattern.compile(reg_m);
      t_m=t_pat.matcher(str_date);
      if(reg_m.length()>0 && t_m.find()){
          str_month=t_m.group(1);
      }else{
          status=0;
      }
      t_pat=Pattern.compile(reg_d);
      t_m=t_pat.matcher(str_date);
      if(reg_d.length()>0 && t_m.find()){
          str_day=t_m.group(1);
      }
      x_day=Integer.valueOf(str_day);
      x_month=Integer.valueOf(str_month);
      x_year=Integer.valueOf(str_year);
      Calendar t_clndr2 = Calendar.getInstance();
      t_clndr2.set(x_year, x_month-1, x_day);
      // Both calendars carry the current time of day, and the second is created later, so a date
      // equal to today is not before it and is kept. On 2024-06-10, template mm/dd with 3/5 is
      // past, so status 1 gives 2025/3/5. Template dd日 with 5日 takes status 0, which moves the
      // date to 2024/7/5.
      if(t_clndr2.before(t_clndr)){
          if(status==1){
              x_year=x_year+1;
          }else if(status==0){
              t_clndr2.add(Calendar.MONTH, 1);
              x_year =t_clndr2.get(Calendar.YEAR);
              x_month=t_clndr2.get(Calendar.MONTH) + 1;
              x_day=t_clndr2.get(Calendar.DAY_OF_MONTH);
          }
      }
      return new Integer[] {x_year,x_month,x_day};
  }
  /**
   * 指定した日付の前後に存在する営業日を返す<br>
   * @param  strs ストリング配列
   *           strs[0] 日付Template
   *           strs[1] 基準となる日付
   * @param  n   翌日の場合１、前日の場合は－１を指定する
   * @return 指定日付を含む日付のストリング
   */
  public static String lookupBusinessDayAround(String[] strs,int n){
      String day_template=strs[0];
      ArrayList<Integer> f_list = lengthList(day_template);
      // The parsed date is itself checked first, so a business day passed in comes back unchanged.
      Integer[] t_date=getDateFromString(day_template,strs[1]);
      if(t_date==null){return null;}
      Integer x_year =t_date[0];
      Integer x_month=t_date[1];
      Integer x_day=t_date[2];
      Calendar t_clndr = Calendar.getInstance();
      t_clndr.set(x_year, x_month-1, x_day);

      for(int i=0;i<31;i++){
          String t_year =Integer.toString(t_clndr.get(Calendar.YEAR));
          String t_month=Integer.toString(t_clndr.get(Calendar.MONTH) + 1);
          String t_day=Integer.toString(t_clndr.get(Calendar.DAY_OF_MONTH));
          int w_day=t_clndr.get(Calendar.DAY_OF_WEEK)-1;
          if(!fixedDayOff().contains(weekday_name[w_day])){
              if( !nationalHolidays().contains(t_year+"/"+t_month+"/"+t_day)){
                return toDateString(day_template,f_list,t_clndr.get(Calendar.YEAR),t_clndr.get(Calendar.MONTH) + 1,t_clndr.get(Calendar.DAY_OF_MONTH));
              }
          }
          // n sets the direction: 1 walks forward and -1 backward, for at most 31 days.
          t_clndr.add(Calendar.DAY_OF_MONTH, n);
      }
      return null;
  }
}
