/*
 * Builds and runs a composite test step for one web panel: a macro whose child actions are
 * assembled from JSON records and played in order through a PagePlayer. The children include
 * LoadURL, CheckFor, ToFrame, input, submit and ResetBrowser actions. Before building, getHistory
 * walks backwards through the trans_from and trans_to links of stored panels to find a chain of
 * earlier panels that leads to this one. getActions then replays each panel of that chain as a
 * nested NOT_TARGET macro. A static key stack shared by initAction and getHistory stops endless
 * recursion, and a static map caches loaded panels. Callers construct the macro, call initAction,
 * then call doAction.
 */
package com.syrino.si.assist.test.web;

import com.syrino.si.assist.run.Messages;
import com.syrino.si.assist.test.Fson;
import com.syrino.si.assist.test.JSONRecord;
import com.syrino.si.assist.test.Tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Reads the arg_map keys panelLayer, url, title, frame, frame_xpath and itemID; panelLayer decides
 * whether the macro is the panel under test or a replayed predecessor.
 */
public class MacroActions extends PageAction
{
    /**
     * TARGET keeps assertable children, expands history, loads the URL, runs every submit action
     * and ends with ResetBrowser; NOT_TARGET, used for nested history macros and as initAction's
     * default when panelLayer is unset, drops assertable children and keeps only the first submit
     * action.
     */
    enum ExecLayer {
        TARGET,
        NOT_TARGET
    }

    /**
     * 実装アクションのキー
     * (マクロ名\t入力グループ\tサブミット)
     */
    private String key4actions = "\t\t";

    /**
     * Checkpoint lists keyed by input-group name; the constructor takes the template's list for
     * the new key's input group and passes it to getHistory as the checkpoints that a predecessor
     * chain must satisfy.
     */
    protected HashMap<String,ArrayList<String>> checkpoints_map;

    /**
     * Leaves key4actions as the empty three-field key and panelLayer unset; getActions and
     * getMacroActions create instances this way before applying a JSON record.
     */
    public MacroActions()
    {
    }

    public MacroActions(String key, MacroActions template, String xoptions)
    {
        key4actions = key;
        arg_map.put("panelLayer",ExecLayer.TARGET); // 現在のPANELに対する呼出しなので
        if( xoptions != null && xoptions.length() > 0 ) {
            options = xoptions;
            // History is searched only for submit variants whose template has checkpoints;
            // otherwise history stays null and getActions replays no predecessors.
            if( xoptions.contains("_submit") && template.checkpoints_map != null ) {
                ArrayList<String> ng_list = new ArrayList<String>();
                ng_list.add(getKey4MacroName());
                // getHistory reads the macro name and options from the object it runs on, so the
                // template is set to this macro's key and options first.
                template.key4actions = key;
                template.options = xoptions;
                ArrayList<String> chk_list = template.checkpoints_map.get(getKey4Input());
                if( chk_list != null && chk_list.size() > 0 ) {
                    // The exclusion list starts with this macro's own name, so the search never
                    // walks back into it.
                    ArrayList<ArrayList<String>> mlist = template.getHistory(template.checkpoints_map.get(getKey4Input()),ng_list); // マクロ自身を除外させる
                    if( mlist != null && mlist.size() > 0 ) {
                        history = mlist.get(0); // 既に優先順位でソートされているので先頭の順のみを取り出す
                    }
                    else {
                        // No chain satisfied the checkpoints, so an alert shows the key and the
                        // checkpoint list, and history stays null.
                        Tool.alertMSG(null,key + Messages.getString("MacroActions.1") + Tool.getJSONfromObject(chk_list)); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * アクション.マクロ名の取得
     * @return マクロ名
     */
    protected String getKey4MacroName()
    {
        // A split limit of -1 keeps empty trailing fields, so the default "\t\t" yields three
        // empty strings; for example, "Login\tuser\tok" gives "Login".
        String t_strs[] = key4actions.split("\t", -1);
        return t_strs[0];
    }

    /**
     * 入力グループのキーを取得
     * @return 入力グループ名
     */
    private String getKey4Input()
    {
        String t_strs[] = key4actions.split("\t", -1);
        // Field 1 of the key; for example, "Login\tuser\tok" gives "user".
        return t_strs[1];
    }

    /**
     * SUBMITキーの取得
     * @return SUBMITキーの取得 入力＋実行
     */
    private String getKey4Submit()
    {
        String t_strs[] = key4actions.split("\t", -1);
        // For example, "Login\tuser\tok" gives "user\tok", the form used as the key of
        // submit_action_map.
        return t_strs[1]+"\t"+t_strs[2];
    }

    /**
     * 履歴キーリスト
     * macroアクション本体およびその前に受け取ったアクションリスト
     */
    protected ArrayList<String> history = null;

    /**
     * 遷移元macro
     */
    private ArrayList<String> trans_from = null;

    /**
     * 遷移先
     */
    private HashMap<String,String> trans_to;

    /**
     * 入力グループリスト
     */
    private HashMap<String,ArrayList<Integer>> input_poslist = null;

    /**
     * 外部グループリスト
     */
    private HashMap<String,ArrayList<Integer>> outerset_poslist = null;

    /**
     * 外部から受け取る入力リスト
     */
    private ArrayList<PageAction> input_actions;
    /**
     * actionの設定
     * @param actions
     */
    protected void setInputActions(ArrayList<PageAction> actions)
    {
        // input_actions is the pool that input_poslist and outerset_poslist index into by
        // position.
        input_actions = actions;
    }

    /**
     * サブミットリスト
     */
    private HashMap<String,ArrayList<PageAction>> submit_action_map;
    /**
     * The map is keyed by getKey4Submit's "input\tsubmit" string, and each value is the ordered
     * list of actions for that submit.
     */
    protected void setSubmitMap(HashMap<String,ArrayList<PageAction>> map )
    {
        submit_action_map = map;
    }

    /**
     * 統合アクションリスト
     */
    private ArrayList<PageAction> united_actions = null;
    /**
     * Once a list is set here, initAction skips the JSON load and getActions, and only links and
     * filters the given children.
     */
    protected void setUnitedActions(ArrayList<PageAction> actions)
    {
        united_actions = actions;
    }

    /**
     * アクション補助記憶
     */
    private HashMap<PageAction,String> _infos = null;
    /**
     * エラー記憶
     */
    private String err_msg = "";
    /**
     * err_msg names the step being processed, such as "2th action @ getReg", or the panel that
     * broke a history chain; initAction appends it to its failure message.
     */
    public String getErrMsg()
    {
        return err_msg;
    }

    /**
     * Pushes key4actions onto the static stack first, so a macro that ends up initialising itself
     * fails with EndlessException instead of recursing forever.
     */
    @Override
    public void initAction()
    {
        try {
            pushed(key4actions);
            if( united_actions == null ) {
                err_msg = "getting json template @ initAction";
                // The record name is the macro name plus options; for example, "Login" with
                // "_submit" looks up "Login_submit".
                JSONRecord t_jdata = JSONRecord.getJSONRec(getClass().getName(),getKey4MacroName()+options);
                if( t_jdata != null ) {
                    // The current key and options are saved before Fson.updateFromJson and
                    // restored after it, so values in the record cannot replace them before
                    // getActions reads them.
                    String bk_key4actions = key4actions;
                    String bk_options = options;
                    Tool.logIfDebug(null, "MacroActions: key4action=" + key4actions + "  type=" + options);
                    Fson.updateFromJson(this, t_jdata.content);
                    key4actions = bk_key4actions;
                    options = bk_options;
            		united_actions = getActions();
                    initSharedLink();
                }
            }
            else {
                initSharedLink();
            }
        	// A macro without an explicit layer is treated as a replayed, non-target panel.
        	ExecLayer t_layer = (ExecLayer)getArg("panelLayer");
            if( t_layer == null ) {
            	t_layer = ExecLayer.NOT_TARGET;
            }
            // The input-group name is exposed to the children as $PARAMETER_NAME.
            arg_map.put("$PARAMETER_NAME",getKey4Input()); // 入力グループ名をパラメータ名として設定
            ArrayList<PageAction> t_list = new ArrayList<PageAction>();
            for(int i=0;i<united_actions.size();i++)
            {
                PageAction t_act = united_actions.get(i);
                t_act.initAction();
                // Each child is initialised before filtering; on a non-target layer assertable
                // children are then dropped, so replayed panels drive the page but check nothing.
                if( t_act.assertable() == false || t_layer.equals(ExecLayer.TARGET) ) {
                	t_list.add(t_act);
                }
            }
            united_actions = t_list;
            popped();
        } catch(Exception e) {
            // An EndlessException from pushed leaves the stack unchanged, so no pop is made for
            // it; other failures pop the entry pushed above.
            if( !(e instanceof EndlessException) ) popped();
            // Every failure is rethrown as NotFoundException with err_msg appended, which tells
            // which step was running.
            throw new NotFoundException( e.getMessage() + "\n" + err_msg);
        }
        if( united_actions == null || united_actions.size() == 0 ) {
            throw new NotFoundException(Messages.getString("MacroActions.0")+getKey4MacroName()+options+Messages.getString("MacroActions.9")); //$NON-NLS-1$
        }
    }

    /**
     * Returns true only when every child action is automatic, and an empty list gives true;
     * united_actions must already be set, as it is after initAction.
     */
    @Override
    public boolean isAutomatic()
    {
        for(int i=0;i<united_actions.size();i++)
        {
            PageAction t_act = united_actions.get(i);
            if( t_act.isAutomatic() == false ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Plays the children in order through a fresh PagePlayer with snapshots off and returns the
     * player's result, or null when there are no children.
     */
    @Override
    public ArrayList<String> doAction(WebDriver drv)
    {
        if( united_actions != null && united_actions.size() > 0 ) {
            PagePlayer t_play = new PagePlayer();
            t_play.snapmode = false;
            t_play.actions = united_actions;
            try {
                return t_play.play(null);
            }
            catch(Exception e) {
                // 実行例外の場合、自身に付加された内容を追記する
                PageAction t_act = t_play.cur_action;
                String t_msg = e.getMessage();
                // A target macro adds its own key to the message with tabs turned into spaces,
                // such as "Login user ok"; a non-target macro adds its child count.
                if( getArg("panelLayer").equals(ExecLayer.TARGET) ) {
                    if( key4actions != null ) {
                        t_msg += "\t\t"+key4actions.replaceAll("\t", " ");
                    }
                }
                else {
                    t_msg += "\t\tunited actions size="+Integer.toString(united_actions.size());
                }
                // _infos tells where the failing child came from, such as "history position>>0" or
                // "submit_actions position>>1"; cur_action is the child that was running when the
                // player threw.
                if( _infos != null && _infos.containsKey(t_act) ) {
                    t_msg += " err_info="+_infos.get(t_act).toString();
                }
                if( arg_map.containsKey("itemID") ) {
                    t_msg += " itemID="+arg_map.get("itemID").toString();
                }
                t_msg += " class="+t_act.getClass().getSimpleName();
                // A SnapshotException is rethrown as the same type so callers can still tell it
                // apart, and every other failure becomes NotFoundException; the cause text is
                // placed between brackets.
                if( e instanceof SnapshotException ) {
                    throw new SnapshotException(t_msg +" [\n "+ Tool.makeIndent(e)+"]");
                }
                else {
                    throw new NotFoundException(t_msg +" [\n "+ Tool.makeIndent(e)+"]");
                }
            }
        }
        return null;
    }

    /**
     * A macro has no element path of its own.
     */
    @Override
    protected boolean hasPath()
    {
        return false;
    }

    /**
     * Returns true only for a TARGET macro whose non-empty child list holds at least one
     * assertable child; err_msg tracks the child being checked.
     */
    @Override
    protected boolean assertable()
    {
    	ExecLayer t_layer = (ExecLayer)getArg("panelLayer");
    	if( t_layer == null || !t_layer.equals(ExecLayer.TARGET) || united_actions == null || united_actions.size() <= 0 ) {
    		return false;
    	}
        for(int i=0;i<united_actions.size();i++)
        {
            err_msg = Integer.toString(i)+"th action @ assertable";
            PageAction t_act = united_actions.get(i);
            if( t_act.assertable() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concatenates the getRegs results of the assertable children in list order, and returns null
     * when the macro is not assertable, so callers must handle null as well as an empty list.
     */
    @Override
    protected ArrayList<String> getRegs()
    {
        ArrayList<String> t_regs = new ArrayList<String>();
        if( assertable() ) {
        	ExecLayer t_layer = (ExecLayer)getArg("panelLayer");
        	if( t_layer == null || !t_layer.equals(ExecLayer.TARGET) ) {
        		return null;
        	}
        	if( united_actions != null && united_actions.size() > 0 ) {
                for(int i=0;i<united_actions.size();i++)
                {
                    err_msg = Integer.toString(i)+"th action @ getReg";
                    if( united_actions.get(i).assertable() ) {
                        t_regs.addAll(united_actions.get(i).getRegs());
                    }
                }
        	}
            return t_regs;
        }
        return null;
    }

    /**
     * Sets this macro as the reference of each non-null child and creates _infos if it does not
     * exist.
     */
    private void initSharedLink()
    {
        if( _infos == null ) {
            _infos = new HashMap<PageAction,String>();
        }
        if( united_actions != null ) {
            for (int i=0;i<united_actions.size();i++)
            {
                err_msg = Integer.toString(i)+"th action @ initSharedLink";
                PageAction t_act = united_actions.get(i);
                if( t_act != null ) {
                    t_act.setReferTo(this);
                    // Plain index tags are written only when key4actions is null, because
                    // getActions has already tagged the children of a keyed macro.
                    if( key4actions == null && _infos != null ) {
                        // key4actionsなし=macro形式では無いとき登録
                        _infos.put(t_act,"position>>"+Integer.toString(i));
                    }
                }
            }
        }
    }

    /**
     * 参照元を設定し、統合アクションには自身を参照元として設定する
     * @param act 参照元アクション
     */
    @Override
    protected void setReferTo(PageAction act)
    {
        // Children are pointed at this macro rather than at act, so a nested history macro's
        // children refer to the nested macro and not to the outer caller.
        refer_to = act;
        if( united_actions != null ) {
            for (int i=0;i<united_actions.size();i++)
            {
                err_msg = Integer.toString(i)+"th action @ initSharedLink";
                PageAction t_act = united_actions.get(i);
                t_act.setReferTo(this);
            }
        }
    }


    /**
     * Builds the children in a fixed order. For TARGET only, it adds the outer-set inputs, one
     * nested macro per history entry with a LoadURL before the first, and this macro's own LoadURL
     * if history supplied none. For every layer it then adds a CheckFor on title, a ToFrame, the
     * input-group actions and the submit actions. A TARGET macro ends with ResetBrowser. An empty
     * key gives an empty list.
     */
    private ArrayList<PageAction> getActions()
    {
    	ExecLayer t_layer = (ExecLayer)getArg("panelLayer");
        ArrayList<PageAction> t_acts = new ArrayList<PageAction>();
        if( key4actions != null && key4actions.length() > 0 ) {
            boolean b_loaded = false;
            if( t_layer != null && t_layer.equals(ExecLayer.TARGET) ) {
                // _infos is replaced only on the target layer; a nested macro keeps whatever it
                // had, and tags are written only when the map exists.
                _infos = new HashMap<PageAction,String>();
                if( outerset_poslist != null && outerset_poslist.size() > 0  ) {
                    // Positions are indices into input_actions; for example, outerset_poslist
                    // {"user":[0,2]} adds input_actions[0], then input_actions[2].
                    ArrayList<Integer> i_list = outerset_poslist.get(getKey4Input());
                    if( i_list != null ) {
                        for(int i=0;i<i_list.size();i++)
                        {
                            PageAction t_p = input_actions.get(i_list.get(i));
                            err_msg = Integer.toString(i)+"th action of outerset @ getActions";
                            t_acts.add(t_p);
                            if( _infos != null ) {
                                _infos.put(t_p,"outerset_action position>>"+i_list.get(i).toString());
                            }
                        }
                    }
                }
                if( history != null && history.size() > 0 ) {
                    ArrayList<String> t_list = history;
                    for(int i=0;i<t_list.size();i++)
                    {
                        err_msg = Integer.toString(i)+"th action of history @ getActions";
                        MacroActions t_macro = new MacroActions();
                        // Only the macro-name field selects the record, while the whole history
                        // entry becomes the nested macro's key4actions, so its input and submit
                        // lookups use that entry's fields.
                        String temp[] = t_list.get(i).split("\t"); //$NON-NLS-1$
                        JSONRecord t_jdata = JSONRecord.getJSONRec(getClass().getName(),temp[0]+options);
                        if( t_jdata != null ) {
                            Fson.updateFromJson(t_macro, t_jdata.content);
                            t_macro.key4actions = t_list.get(i);
                            t_macro.options = options;
                            // Marking the nested macro NOT_TARGET makes its own getActions skip
                            // the history block, outer sets, URL and reset.
                            t_macro.arg_map.put("panelLayer",ExecLayer.NOT_TARGET);
                            // 先頭パネルには必ずURLは存在しなければならない
                            if( i == 0 ) {
                                // Only the first history panel's URL opens the page; later nested
                                // panels add no LoadURL and run against whatever page the earlier
                                // ones left.
                                if( t_macro.arg_map.get("url") != null ) {
                                    LoadURL t_url = new LoadURL();
                                    t_url.arg_map.put("url", t_macro.arg_map.get("url"));
                                    t_acts.add(t_url);
                                    if( _infos != null ) {
                                        _infos.put(t_url, "history position>>"+Integer.toString(i));
                                    }
                                    b_loaded = true; // URLロード済み
                                }
                                else {
                                    Tool.alertMSG(null,t_macro.key4actions+Messages.getString("MacroActions.19")); //$NON-NLS-1$
                                }
                            }
                            t_macro.united_actions = t_macro.getActions(); //実行時には履歴の展開は、一段のみ
                            t_acts.add(t_macro);
                            if( _infos != null ) {
                                _infos.put(t_macro,"history position>>"+Integer.toString(i));
                            }
                        }
                        else {
                            Tool.alertMSG(null,temp[0]+Messages.getString("MacroActions.20")); //$NON-NLS-1$
                        }
                    }
                }
                // When no history panel loaded a URL, this macro's own url, if it has one, is
                // loaded directly.
                if( b_loaded == false && arg_map.containsKey("url") ) {
                    LoadURL t_url = new LoadURL();
                    t_url.arg_map.put("url", arg_map.get("url"));
                    t_acts.add(t_url);
                    if( _infos != null ) {
                        _infos.put(t_url, "url>>"+arg_map.get("url"));
                    }
                }
            }
            if( arg_map.get("title") != null ) {
                // URLを含む前パネルがtitleを保持する場合Url実行後に最新化されている可能性を伴うので、CheckForでチェックする。
                CheckFor t_chk = new CheckFor();
                t_chk.options = "ToWindow";
                t_chk.arg_map.put("title", arg_map.get("title").toString());
                t_acts.add(t_chk);
                if( _infos != null ) {
                    _infos.put(t_chk, "title>>"+arg_map.get("title").toString());
                }
            }
            // A ToFrame is always added, even without a frame argument. The prefix of "frame"
            // picks the locator: for example, "name=main" sets name to "main" and "xpath=//iframe"
            // sets xpath to "//iframe". Any other prefix leaves the ToFrame with no arguments.
            ToFrame t_fr = new ToFrame();
            if( arg_map.get("frame") != null  ) {
                err_msg = "toframe @ getActions";
                String str_id = arg_map.get("frame").toString();
                if( str_id.startsWith("src=") ) {
                    str_id = str_id.substring(4);
                    t_fr.arg_map.put("src", str_id);
                }
                else if( str_id.startsWith("title=") ) {
                    str_id = str_id.substring(6);
                    t_fr.arg_map.put("title", str_id);
                }
                else if( str_id.startsWith("xpath=") ) {
                    str_id = str_id.substring(6);
                    t_fr.arg_map.put("xpath", str_id);
                }
                else if( str_id.startsWith("name=") ) {
                    str_id = str_id.substring(5);
                    t_fr.arg_map.put("name", str_id);
                }
            }
            t_acts.add(t_fr);
            if( _infos != null ) {
                _infos.put(t_fr, "frame_xpath>>"+arg_map.get("frame_xpath"));
            }
            // Input actions for this macro's input group are appended in the order their positions
            // are listed.
            if( input_poslist != null && input_poslist.size() > 0 ) {
                ArrayList<Integer> i_list = input_poslist.get(getKey4Input());
                if( i_list != null ) {
                    for(int i=0;i<i_list.size();i++)
                    {
                        err_msg = Integer.toString(i)+"th action of inputposlist @ getActions";
                        PageAction t_p = input_actions.get(i_list.get(i));
                        t_acts.add(t_p);
                        if( _infos != null ) {
                            _infos.put(t_p,"input_action position>>"+i_list.get(i).toString());
                        }
                    }
                }
            }
            if( submit_action_map != null ) {
                // Submit actions are found by "input\tsubmit", such as "user\tok"; a non-target
                // macro takes only index 0, so a replayed panel fires its first submit action and
                // nothing after it.
                ArrayList<PageAction> t_actions = submit_action_map.get(getKey4Submit());
                if( t_actions != null ) {
                    for(int i=0;i<t_actions.size();i++)
                    {
                        err_msg = Integer.toString(i)+"th action of submitmap @ getActions";
                        if( t_layer.equals(ExecLayer.TARGET) || i == 0 ) { // 対象パネル以外は最初のアクションのみ取得
                            t_acts.add(t_actions.get(i));
                            if( _infos != null ) {
                                _infos.put(t_actions.get(i),"submit_actions position>>"+Integer.toString(i));
                            }
                        }
                    }
                }
            }
            if( t_layer != null && t_layer.equals(ExecLayer.TARGET) ) {
                // 対象パネルの場合のみ リセットされる
                t_acts.add(new ResetBrowser());
            }
        }

        if( t_layer != null && t_layer.equals(ExecLayer.TARGET) && Tool.debug_mode ) {
            String t_data = Tool.getJSONfromObject(t_acts,"(arg_map|united)"); //登録されたアクションに渡されるオーダーのみを出力
            Tool.logIfDebug(null,t_data);
        }
        return t_acts;
    }

    /**
     * A macro locates no elements itself and reports false.
     */
    @Override
    protected boolean getFocussingElements(WebDriver drv, ArrayList<WebElement> el_list, ArrayList<String> xp_list,String xpath)
    {
        return false;
    }

    private static HashMap<String,MacroActions> s_macros = new HashMap<String,MacroActions>();
    /**
     * Loads a panel by record name (macro name plus options) and keeps it in the static s_macros
     * map, so every getHistory call gets the same instance and sees changes already made to its
     * key4actions and trans_from. A missing record returns null and is not cached, so it is looked
     * up again next time.
     */
    private MacroActions getMacroActions(String name)
    {
        if( s_macros.containsKey(name) ) {
            return s_macros.get(name);
        }
        else {
            JSONRecord t_jdata = JSONRecord.getJSONRec(this.getClass().getName(),name);
            if( t_jdata != null ) {
                MacroActions result_panel = new MacroActions();
                Fson.updateFromJson(result_panel, t_jdata.content);
                s_macros.put(name, result_panel);
                return result_panel;
            }
        }
        return null;
    }

    private static ArrayList<String> s_stack = new ArrayList<String>();
    /**
     * Records the key on the static recursion stack and returns the whole stack as "A > B > C" for
     * status text. The default key "\t\t" is replaced by the current depth, such as "2" when two
     * keys are already stacked. A key already on the stack throws EndlessException without
     * changing the stack.
     */
    private static String pushed(String str) throws EndlessException
    {
        String key = str;
        if("\t\t".equals(key)) {
            key = Integer.toString(s_stack.size());
        }
        if( s_stack.contains(key) ) {
            throw new EndlessException(str);
        }
        s_stack.add(key);
        String t_msg = "";
        for (int i=0;i<s_stack.size();i++)
        {
            if( t_msg.length() > 0 ) {
                t_msg += " > ";
            }
            t_msg += s_stack.get(i);
        }
        return t_msg;
    }

    /**
     * Removes the newest entry; each successful pushed must be matched by exactly one call, and
     * calling it on an empty stack throws IndexOutOfBoundsException.
     */
    private static void popped()
    {
        s_stack.remove(s_stack.size()-1);
    }

    private static ArrayList<String> s_msglist = new ArrayList<String>();
    /**
     * s_msglist is static and never cleared, so a message stays suppressed for the life of the
     * class.
     */
    private static void sendLog(String msg)
    {
        // 同一メッセージは一度だけ出力する
        if( !s_msglist.contains(msg) ) {
            Tool.logIfDebug(null, msg);
            s_msglist.add(msg);
        }
    }

    /**
     * Orders histories by length only, shortest first; Collections.sort is stable, so chains of
     * equal length keep the order they were found in, which follows trans_from.
     */
    class HistoryComparator implements Comparator<ArrayList<String>>
    {
        public int compare(ArrayList<String> o1,ArrayList<String> o2)
        {
            if( o1.size() == o2.size() ) {
                return 0;
            }
            else if( o1.size() < o2.size() ) {
                return -1;
            }
            else {
                return 1;
            }
        }
    }

    /**
     * 履歴キーを取得する。　再帰呼出しあり
     * @param checkpoints 前パネルより受け取るチェックポイントリスト。(自身を含まない）
     * @param ng_list 前パネルよりの再帰逆参照防止リスト
     * @return 各パネルの履歴キーを編成したArrayList<String>をリストしたもの
     */
    protected ArrayList<ArrayList<String>> getHistory(ArrayList<String> checkpoints, ArrayList<String> ng_list)
    {
        
        // Each returned list runs from the earliest panel to the immediate predecessor, and each
        // entry is a "panel\tinput\tsubmit" key; a single empty list means this panel is itself a
        // start panel. Checkpoints are matched from the last one backwards, and each step that
        // matches consumes one. Only an options value of exactly "_submit" starts a search;
        // anything else returns null.
        if( "_submit".equals(options) == false ) {
            // _submit以外の場合は履歴不要
            return null;
        }
        ArrayList<ArrayList<String>> t_list = new ArrayList<ArrayList<String>>();
        if( checkpoints != null ) {
            String t_msg = null;
            try {
                // On a cycle the name was never pushed, so the method returns null without
                // popping.
                t_msg = pushed(getKey4MacroName());
                WebTestCreator.setStatus(Messages.getString("MacroActions.41")+t_msg); //$NON-NLS-1$
            } catch (EndlessException e) {
                return null;
            }
            if( trans_from != null && trans_from.size() != 0 ) {
                // 遷移元あり 複数の可能性がある
                String cur_panel = getKey4MacroName();
                String checkpoint_info[] = null;

                if( checkpoints.size() > 0 ) {
                    // The last checkpoint is compared with the immediate predecessor; for example,
                    // "Login\tuser\tok" splits into panel, input group and submit.
                    checkpoint_info = checkpoints.get(checkpoints.size()-1).split("\t", -1); //$NON-NLS-1$
                    // The reorder and removal below change trans_from itself, which for panels
                    // cached by getMacroActions carries over into later searches.
                    if( trans_from.contains(checkpoint_info[0]) ) {
                        // 入力チェックの対象を被呼出し元に存在するならば最優先する。最も自然な呼び出しを優先する。
                        trans_from.remove(checkpoint_info[0]);
                        trans_from.add(0, checkpoint_info[0]);
                    }
                }
                if( trans_from.contains(getKey4MacroName()) ) {
                    // 自身に存在するならチェックリストより除外する。
                    trans_from.remove(getKey4MacroName());
                }
                for (int i=0;i<trans_from.size();i++)
                {
                    if( ng_list.contains(trans_from.get(i)) == false ) {
                        // 再帰逆参照防止リストに含まれないこと
                        MacroActions prev_panel = getMacroActions(trans_from.get(i)+options); //$NON-NLS-1$
                        if( prev_panel != null ) {
                            // 事前パネルのtransto情報を探索する
                            if( prev_panel.trans_to != null && prev_panel.trans_to.size() != 0 ) {
                                boolean b_hit=false;
                                // 遷移先ありの場合。 同一パネルに複数パターンの可能性あり
                                ArrayList<String> t_checkpoints = new ArrayList<String>();
                                // t_checkpoints is a separate copy because matching removes its
                                // last entry, while checkpoints must stay whole for the next
                                // predecessor.
                                if( checkpoint_info != null && checkpoints.size() > 0 ) {
                                    // コピー注意
                                    t_checkpoints.addAll(checkpoints);
                                }
                                // Only entries whose value names this panel count, and the entry
                                // key supplies the predecessor's input and submit fields; for
                                // example, "user\tok" gives "Login\tuser\tok". If the checkpoint
                                // names another panel, nothing breaks the loop and the key ends on
                                // the last matching entry.
                                Iterator<Map.Entry<String, String>> it = prev_panel.trans_to.entrySet().iterator();
                                while( it.hasNext() )
                                {
                                    Map.Entry<String, String> entry = it.next();
                                    if( entry.getValue().equals(cur_panel) == false) {
                                        continue;
                                    }
                                    b_hit = true;
                                    prev_panel.key4actions = trans_from.get(i)+"\t"+entry.getKey();
                                    String k4as[] = prev_panel.key4actions.split("\t", -1);
                                    // For example, against "Login\tuser\tok" the checkpoint
                                    // "Login\t\tok" is consumed (input blank, submit equal), while
                                    // "Login\tuser\tcancel" moves on to the next entry.
                                    if( t_checkpoints.size() > 0 && checkpoint_info[0].length() > 0  && checkpoint_info[0].equals(k4as[0]) ) {
                                        // 被参照パネル名1 自身が最後なら必ず1であるはず
                                        if( checkpoint_info[1].length() > 0 && checkpoint_info[1].equals(k4as[1]) ) {
                                            // 入力グループ名　自身が最後なら必ず1であるはず 記述されてもされなくても同じ意味を持つ
                                            if( checkpoint_info[2].length() > 0 ) {
                                                // submit名 この記述がされれば必ず一致確認が必要
                                                if( checkpoint_info[2].equals(k4as[2]) ) {
                                                    // 一致するなら次のチェックポイントは取り除く
                                                    t_checkpoints.remove(t_checkpoints.size()-1);
                                                }
                                                else {
                                                    // submit名の不一致
                                                    continue;
                                                }
                                            }
                                            else {
                                                // 一致するなら次のチェックポイントは取り除く submitなしのため
                                                t_checkpoints.remove(t_checkpoints.size()-1);
                                            }
                                        }
                                        else if( checkpoint_info[1].length() == 0  && checkpoint_info[2].length() > 0 && checkpoint_info[2].equals(k4as[2]) ) {
                                            // submit名だけ記述があり、それが一致した場合
                                            // 一致するなら次のチェックポイントは取り除く
                                            t_checkpoints.remove(t_checkpoints.size()-1);
                                        }
                                        else if( checkpoint_info[1].length() == 0  && checkpoint_info[2].length() == 0 ){
                                            // 被参照パネル名だけしか記述がない場合、必ずHITとして扱う
                                            // 一致するなら次のチェックポイントは取り除く
                                            t_checkpoints.remove(t_checkpoints.size()-1);
                                        }
                                        else {
                                            // checkpoint_infoの末尾で入力グループ名以降の無指定の場合の検証
                                            continue;
                                        }
                                        // Stopping at the first consuming entry keeps
                                        // prev_panel.key4actions on that entry for the merge
                                        // below.
                                        break;
                                    }
                                }
                                // 事前パネルを再帰履歴取得
                                ArrayList<String> next_ngs = new ArrayList<String>();
                                next_ngs.addAll(ng_list);
                                next_ngs.add(prev_panel.getKey4MacroName()); // 再帰逆参照防止用
                                // The deeper search gets the remaining checkpoints and an
                                // exclusion list extended with the predecessor's name, so no panel
                                // appears twice on one path.
                                ArrayList<ArrayList<String>> p_list = prev_panel.getHistory(t_checkpoints,next_ngs);
                                if( p_list != null ) {
                                    // 事前パネルのキーリストと自身のキーをマージして、全体リストに追加
                                    for (int j=0;j<p_list.size();j++)
                                    {
                                        // p_list.clear() inside this loop ends it after j=0, so
                                        // only the first, shortest path returned by the
                                        // predecessor is extended with the predecessor's key.
                                        ArrayList<String> t_result = new ArrayList<String>();
                                        t_result.addAll(p_list.get(j));
                                        t_result.add(prev_panel.key4actions);
                                        t_list.add(t_result);
                                        p_list.clear();
                                    }
                                    if( checkpoints.size() == 0 ) {
                                        // チェックポイントが無い場合は最初に得られた履歴で確定する
                                        t_checkpoints.clear();
                                        t_checkpoints = null;
                                        p_list = null;
                                        popped();
                                        return t_list;
                                    }
                                }
                                else if( t_checkpoints.size() > 0 ){
									if( this.err_msg.length() > 0 ) {
										this.err_msg += ",";
									}
									t_msg = prev_panel.getErrMsg();
									if( t_msg.length() == 0 ) {
										t_msg = prev_panel.getKey4MacroName();
									}
                                }
                                else {
                                    // こちらに来るのはチェックポイント自体不正である
                                    sendLog(Messages.getString("MacroActions.51")+prev_panel.getKey4MacroName()+Messages.getString("MacroActions.52")); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                                // No trans_to entry of the predecessor points here, so err_msg is
                                // set to this panel's name and the one-sided link is logged.
                                if( b_hit == false ) {
                                    this.err_msg = cur_panel;
                                    sendLog(Messages.getString("MacroActions.53")+trans_from.get(i)+Messages.getString("MacroActions.54")+cur_panel+Messages.getString("MacroActions.55")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                }
                                t_checkpoints.clear();
                                t_checkpoints = null;
                                p_list = null;
                            }
                            else {
                                // 遷移先無しの履歴を対象としている場合
                                sendLog(Messages.getString("MacroActions.47")+prev_panel.getKey4MacroName()+Messages.getString("MacroActions.48")); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                        }
                        else {
                            // 遷移元パネルの定義が見つからない場合
                            this.err_msg = trans_from.get(i);
                            sendLog(Messages.getString("MacroActions.56")+trans_from.get(i)+Messages.getString("MacroActions.57")); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
                // The name is popped before the result is formed; an empty result means no
                // predecessor satisfied the checkpoints.
                popped();
                if( t_list.size() == 0 ) {
                    return null;
                }
                // Shortest chains come first, which the constructor relies on when it takes
                // element 0.
                Collections.sort(t_list, new HistoryComparator());
                return t_list;
            }
            else {
                // 遷移元無し（primary）-> 当ＵＲＬまでの履歴のみ->[]リターン urlがあればチェック
                ArrayList<String> t_result = new ArrayList<String>();
                // A panel with no predecessors yields one empty path, which is returned only if
                // the panel has a url and the checkpoints are either empty or a single one that
                // matches this panel.
                t_list.add(t_result);
                if( arg_map.containsKey("url") && checkpoints.size() == 0 ) {
                    // primary then return
                    popped();
                    return t_list;
                }
                else if( arg_map.containsKey("url") && checkpoints.size() == 1 ) {
                    // For example, key "Login\tuser\tok" accepts "Login\tuser\tok",
                    // "Login\tuser\t", "Login\t\tok" and "Login\t\t", and rejects
                    // "Login\tuser\tcancel" and "Login\tadmin\t".
                    String k4as[] = key4actions.split("\t", -1);
                    String checkpoint_info[] = checkpoints.get(checkpoints.size()-1).split("\t", -1); //$NON-NLS-1$
                    if( checkpoint_info[0].length() > 0 && checkpoint_info[0].equals(k4as[0]) ) {
                        // 被参照パネル名1 自身が最後なら必ず1であるはず
                        if( checkpoint_info[1].length() > 0 && checkpoint_info[1].equals(k4as[1]) ) {
                            // 入力グループ名　自身が最後なら必ず1であるはず 記述されてもされなくても同じ意味を持つ
                            if( checkpoint_info[2].length() > 0 ) {
                                // submit名 この記述がされれば必ず一致確認が必要
                                if( checkpoint_info[2].equals(k4as[2]) ) {
                                    // 一致するならURL独自のチェックポイントとしては正常
                                    popped();
                                    return t_list;
                                }
                                else {
                                    // submit名の不一致
                                }
                            }
                            else {
                                // submitなしの場合、入力チェックのみの成功
                                popped();
                                return t_list;
                            }
                        }
                        else if( checkpoint_info[1].length() == 0  && checkpoint_info[2].length() > 0 && checkpoint_info[2].equals(k4as[2]) ) {
                            // submit名だけ記述があり、それが一致した場合
                            popped();
                            return t_list;
                        }
                        else if( checkpoint_info[1].length() == 0  && checkpoint_info[2].length() == 0 ){
                            // 被参照パネル名だけしか記述がない場合、必ずHITとして扱う
                            popped();
                            return t_list;
                        }
                        else {
                            // 入力グループ名またはsubmit名の不一致
                        }
                    }
                    else {
                        // 被参照パネル名の不一致
                    }
                    // 結果的に不適合な履歴を渡された
                    popped();
                    return null;
                }
                else {
                    // Reached when the url is missing or more than one checkpoint remains, which a
                    // start panel cannot consume; only the missing url is logged.
                    if( arg_map.containsKey("url") == false) {
                        sendLog(Messages.getString("MacroActions.45")+getKey4MacroName()+Messages.getString("MacroActions.46")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    popped();
                    return null;
                }
            }
        }
        // チェックポイント無しの場合はエラー
        this.err_msg = getKey4MacroName();
        // Reached only with null checkpoints, before anything was pushed, so no pop is made here.
        sendLog(Messages.getString("MacroActions.58")+getKey4MacroName()+Messages.getString("MacroActions.59")); //$NON-NLS-1$ //$NON-NLS-2$
        return null;
    }
}
