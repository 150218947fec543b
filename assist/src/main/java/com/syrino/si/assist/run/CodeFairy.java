/*
 * Replaces method bodies of a class with Javassist so that calls run source registered in
 * FakeMethodRecord entries. For each record, execPrepare adds a copy of the method, named with the
 * suffix _2, whose body is the preprocessed registered source. It then rewrites the original
 * method to call Tool#pushedFake and delegate to that copy. The edited class is then loaded
 * through Tool.toClass and its name is stored in s_done, while cur_fr lets the catch blocks name
 * the failing method.
 */
package com.syrino.si.assist.run;

import com.syrino.si.assist.test.CodeProcessor;
import com.syrino.si.assist.test.FakeMethodRecord;
import com.syrino.si.assist.test.Tool;

import java.util.ArrayList;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;

/**
 * 対象クラスのメソッド本体を差し替え、登録されたソースへ処理を委譲させる。
 * 元のソースは「メソッド名_2」として対象クラスに追加される。
 */
public class CodeFairy {
  /**
   * Names of classes already loaded through Tool.toClass; prepare returns as soon as a record
   * resolves to one of these.
   */
  private static ArrayList<String> s_done = new ArrayList<String>();
  private static FakeMethodRecord cur_fr; //<エラー表示のためにcur_frを利用。
  /**
   * 原本のクラスに入りこんで本体部分を差し替える。
   */
  public static void prepare(String cname)
      throws NotFoundException, CannotCompileException {
    // Records are looked up by class name together with the current Tool.version.
    ArrayList<FakeMethodRecord> t_list = Tool._db().getFakeMethods(cname, Tool.version);
    String t_msg = "";
    try {
      CtClass t_c = null;
      for (FakeMethodRecord fr : t_list) {
        t_c = execPrepare(fr);
        if (s_done.contains(t_c.getName()))
          return;
      }
      // t_c stays null only when no record was processed, as with an empty list, and then nothing
      // is loaded.
      if (t_c != null) {
        t_msg = Messages.getString("CodeFairy.1"); //$NON-NLS-1$
        Tool.toClass(t_c);
        s_done.add(t_c.getName());
      }
    } catch (CannotCompileException e) {
      // The CodeFairy.1 prefix is set only just before Tool.toClass, so failures inside
      // execPrepare keep an empty prefix.
      throw new CannotCompileException(t_msg + "\n" + e.getMessage() + "(method =" + cur_fr.methodName + ")");
    }
  }
  /**
   * 原本のクラスに入りこんで本体部分を差し替える。
   */
  public static void prepare(FakeMethodRecord ... infos)
      throws NotFoundException, CannotCompileException {
    String t_msg = "";
    try {
      //クラスは１つであるものとして処理する。従って違うクラスがセットされてきたら警告する。
      CtClass t_c = null;
      for (FakeMethodRecord fr : infos) {
        // This only logs a warning; processing goes on and t_c ends up as the class of the last
        // record.
        if (t_c != null && !t_c.getName().equals(fr.className))
          Tool.logForTesting(null, Messages.getString("CodeFairy.0")); //$NON-NLS-1$
        t_c = execPrepare(fr);
        if (s_done.contains(t_c.getName()))
          return;
      }
      if (t_c != null) {
        t_msg = Messages.getString("CodeFairy.1"); //$NON-NLS-1$
        Tool.toClass(t_c);
        s_done.add(t_c.getName());
      }
    } catch (CannotCompileException e) {
      throw new CannotCompileException(t_msg + "\n" + e.getMessage() + "(method =" + cur_fr.methodName + ")");
    }
  }

    private static CtClass execPrepare(FakeMethodRecord fr) throws NotFoundException, CannotCompileException {
      CtClass t_c = null;
      CtMethod t_b = null; //<差し替え対象のメソッドをここに退避する
      cur_fr = fr; //<エラー表示のために退避。
      // A method named like its class is refused before any lookup.
      if (fr.className.equals(fr.methodName))
        throw new NotFoundException(Messages.getString("CodeFairy.5") + cur_fr.methodName + ")"); //$NON-NLS-1$
      t_b = Tool.getCtMethod(t_c, fr.className, fr.methodName, fr.argTypes);
      // The method may be declared in a superclass, so the edits go to its declaring class;
      // defrost allows editing a class that was already frozen.
      t_c = t_b.getDeclaringClass();
      t_c.defrost();
      // True when the method is declared in the requested class itself.
      boolean inherited = fr.className.equals(t_c.getName());
      String src = CodeProcessor.preProcessMain(null, null, fr.source);
      if (src != null) {
        //登録された本体で「メソッド名_2」をクラスに追加
        CtMethod t_m = CtNewMethod.copy(t_b, fr.methodName + "_2", t_c, null); //$NON-NLS-1$
        t_m.setBody(src);
        t_c.addMethod(t_m);
        //元メソッドの本体を「メソッド名_2」への委譲コードと差し替え
        if (Tool.makeSkinOfMethod(t_c, t_b, fairySource(fr.className, fr.methodName, Modifier.isStatic(t_b.getModifiers())), inherited, null) == null) //$NON-NLS-1$
          throw new NotFoundException(Messages.getString("CodeFairy.7")); //$NON-NLS-1$
      } else {
        throw new CannotCompileException(Messages.getString("CodeFairy.3") + src); //$NON-NLS-1$
      }
      return t_c;
    }

    /**
     * 「メソッド名_2」を呼び出す委譲コードを作る。
     */
    private static String fairySource(String cname, String MethodName, boolean is_static) {
      String s_delegate =
          "{"; //$NON-NLS-1$
      // A static method has no $0, so it passes null and calls through the class name. The
      // delegate's value is returned.
      String t_self = is_static ? "null" : "$0"; //$NON-NLS-1$ //$NON-NLS-2$
      // $type, $args and $0 are Javassist placeholders for the return type, the argument array and
      // the receiver.
      s_delegate += "com.syrino.si.assist.test.Tool#pushedFake(" + "\""+cname+ "\",\"" + MethodName + "\", $type, " + t_self + ", $args);"; //$NON-NLS-1$
      // For a static method run in class a.B this yields return ($r)a.B.run_2($$); otherwise it
      // yields $0.run_2($$), where $$ forwards all arguments.
      s_delegate += "return ($r)" + (is_static ? cname : t_self) + "." + MethodName + "_2($$);"; //$NON-NLS-1$
      s_delegate += "}"; //$NON-NLS-1$
      return s_delegate;
    }
}
