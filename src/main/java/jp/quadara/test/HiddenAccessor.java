package jp.quadara.test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.Assert;

/**
 * リフレクションにより非公開のコンストラクタ・メソッド・フィールドへアクセスする。
 *
 * @param <T>
 *            対象Class
 */
public class HiddenAccessor<T> {

  /** クラス. */
  private Class<T> clazz;

  /** インスタンス. */
  private T object;

  /** コンストラクタ. */
  private Constructor<T> constructor;

  /** メソッド. */
  private Method method;

  /**
   * コンストラクタ.
   *
   * @param clazz
   *          対象クラス
   */
  public HiddenAccessor(Class<T> clazz) {
    this.clazz = clazz;
  }

  /**
   * コンストラクタ.
   *
   * @param object
   *          対象インスタンス
   */
  @SuppressWarnings("unchecked")
  public HiddenAccessor(T object) {
    // The runtime class, which may be a subclass of T, is the one searched for members.
    this.clazz = (Class<T>) object.getClass();
    this.object = object;
  }

  /**
   * constructor を取得する.
   *
   * @return constructor
   */
  protected Constructor<T> getConstructor() {
    return constructor;
  }

  /**
   * constructor を設定する.
   *
   * @param parameterTypes
   *          パラメータのClassリスト
   */
  public void setConstructor(Class<?>... parameterTypes) {
    try {
      this.constructor = this.clazz.getDeclaredConstructor(parameterTypes);
      this.constructor.setAccessible(true);
    } catch (Throwable e) {
      Assert.fail(e.toString());
    }
  }

  /**
   * インスタンスを取得する.
   *
   * @return instance
   */
  public T getInstance() {
    return object;
  }

  /**
   * インスタンスを設定する.
   *
   * @param instance
   *          オブジェクト
   */
  public void setInstance(T instance) {
    this.object = instance;
  }

  /**
   * 引数付きのコンストラクタよりインスタンス生成し、インスタンス変数にセットする.
   *
   * @param initargs
   *          コンストラクタに渡す引数
   * @return インスタンス
   * @throws Throwable
   *           メソッド実行に伴う例外が発生した場合に送出
   * @see Constructor#newInstance(Object...)
   */
  public T newInstance(Object... initargs) throws Throwable {
    try {

      // With arguments but no constructor set, getConstructor() stays null and the call below
      // fails the test, so setConstructor must come first.
      if (getConstructor() == null && (initargs == null || initargs.length == 0)) {
        // コンストラクタが設定されていない、かつ、コンストラクタ引数が指定されていない場合、
        // デフォルトのコンストラクタをセットする
        setConstructor();
      }

      setInstance(getConstructor().newInstance(initargs));

      return getInstance();

    } catch (InvocationTargetException e) {
      // Unwrap so the test sees the exception the target constructor threw, not the reflection
      // wrapper.
      throw e.getCause();
    } catch (Throwable e) {
      // Any other failure (no default constructor, wrong argument types, abstract class) fails the
      // test here; the throw only satisfies the compiler.
      Assert.fail(e.toString());
      throw new RuntimeException(e);// 到達不能
    }
  }

  /**
   * メソッドを設定する.
   *
   * @param name
   *          メソッド名
   * @param parameterTypes
   *          パラメータのClassリスト
   */
  public void setMethod(String name, Class<?>... parameterTypes) {
    try {
      this.method = this.clazz.getDeclaredMethod(name, parameterTypes);
      this.method.setAccessible(true);
    } catch (Throwable e) {
      Assert.fail(e.toString());
    }
  }

  /**
   * 設定されたメソッドを実行する.
   *
   * @param args
   *          メソッドへ渡す引数
   * @return returned object
   * @throws Throwable
   *           メソッド実行に伴う例外が発生した場合に送出
   * @see Method#invoke(Object, Object...)
   */
  public Object invoke(Object... args) throws Throwable {
    try {

      // A static method needs no receiver, so no instance is created and invoke receives null as
      // the target.
      if (getInstance() == null && !Modifier.isStatic(this.method.getModifiers())) {
        // インスタンスが設定されていない、かつ、staticメソッドでは無い場合、
        // テスト対象クラスのインスタンス化を行う
        newInstance();
      }

      // Calling this before setMethod leaves method null; the NullPointerException is caught below
      // and fails the test.
      return this.method.invoke(getInstance(), args);

    } catch (InvocationTargetException e) {
      throw e.getCause();
    } catch (Throwable e) {
      Assert.fail(e.toString());
      throw new RuntimeException(e);// 到達不能
    }
  }

  /**
   * フィールドの値を取得する.
   *
   * @param name
   *          フィールド名
   * @return field
   */
  public Object getField(String name) {
    try {

      // getDeclaredField looks only at this exact class, so an inherited field is not found here
      // and fails the test.
      Field field = this.clazz.getDeclaredField(name);
      field.setAccessible(true);

      // With no instance set, only a static field can be read; an instance field makes get throw,
      // which fails the test.
      return field.get(getInstance());

    } catch (Throwable e) {
      Assert.fail(e.toString());
      throw new RuntimeException(e);// 到達不能
    }
  }

  /**
   * フィールドに値を設定する.
   *
   * @param name
   *          フィールド名
   * @param object
   *          セット対象オブジェクト
   */
  public void setField(String name, Object object) {
    try {

      Field field = this.clazz.getDeclaredField(name);
      field.setAccessible(true);

      // インスタンス変数の値がnullで、かつ、設定されたフィールドがstaticでは無い場合、
      // テスト対象クラスのインスタンス化を行う
      if (getInstance() == null && !Modifier.isStatic(field.getModifiers())) {
        newInstance();
      }

      field.set(getInstance(), object);

    } catch (Throwable e) {
      Assert.fail(e.toString());
    }
  }

}
