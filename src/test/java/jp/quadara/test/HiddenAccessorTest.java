/*
 * Tests a reflection helper, HiddenAccessor, against nested classes whose constructors, methods
 * and fields are all private. Each test builds an accessor from a class or an object, selects a
 * constructor or method by parameter types where needed, then creates an instance, invokes, reads
 * or writes, and checks the result. Static members are reached on a class whose constructor
 * throws, which shows they work without creating an instance. Exceptions from target code are
 * expected unchanged, while lookup and call failures are expected as AssertionError.
 */
package jp.quadara.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * HiddenAccessor のテスト.
 */
public class HiddenAccessorTest {

  /**
   * 非公開メンバを持つテスト対象クラス.
   */
  static class Target {

    /** 名前. */
    private String name;

    /**
     * デフォルトのコンストラクタ.
     */
    private Target() {
      // The accessor tests that skip setConstructor expect this value.
      this.name = "default";
    }

    /**
     * 引数付きのコンストラクタ.
     *
     * @param name
     *          名前
     */
    private Target(String name) {
      this.name = name;
    }

    /**
     * 挨拶文を返す.
     *
     * @param to
     *          相手
     * @return 挨拶文
     */
    private String greet(String to) {
      return name + " -> " + to;
    }

    /**
     * 例外を送出する.
     */
    private void broken() {
      // testTargetExceptionReachesCaller matches this message to show the exception reaches the
      // caller unwrapped.
      throw new IllegalStateException("method");
    }
  }

  /**
   * 実行時のクラスにのみフィールドを持つサブクラス.
   */
  static class SubTarget extends Target {

    /** レベル. */
    private int level = 2;
  }

  /**
   * インスタンス化すると例外を送出するクラス.
   */
  static class NoInstance {

    /** 読み取り用のstaticフィールド. */
    private static String label = "label";

    /** 書き込み用のstaticフィールド. */
    private static int count;

    /**
     * 例外を送出するコンストラクタ.
     */
    private NoInstance() {
      // Any path that instantiates this class fails here, so the static-member tests passing shows
      // none of them did.
      throw new IllegalStateException("constructor");
    }

    /**
     * 値を2倍にする.
     *
     * @param value
     *          値
     * @return 2倍の値
     */
    private static int twice(int value) {
      return value * 2;
    }
  }

  /**
   * 非公開のコンストラクタでインスタンスを生成する.
   *
   * @throws Throwable
   *           テスト失敗時
   */
  @Test
  public void testNewInstance() throws Throwable {
    HiddenAccessor<Target> accessor = new HiddenAccessor<>(Target.class);
    accessor.setConstructor(String.class);
    assertEquals("given", accessor.newInstance("given").name);

    // With no setConstructor call, the no-argument constructor is used.
    assertEquals("default", new HiddenAccessor<>(Target.class).newInstance().name);
  }

  /**
   * 非公開のメソッドを実行する.
   *
   * @throws Throwable
   *           テスト失敗時
   */
  @Test
  public void testInvoke() throws Throwable {
    HiddenAccessor<Target> accessor = new HiddenAccessor<>(Target.class);
    accessor.setMethod("greet", String.class);
    // The result "default" + " -> " + "you" shows an instance was built with the no-argument
    // constructor before the call.
    assertEquals("default -> you", accessor.invoke("you"));

    HiddenAccessor<NoInstance> statics = new HiddenAccessor<>(NoInstance.class);
    statics.setMethod("twice", int.class);
    // twice(3) returns 3 * 2 = 6.
    assertEquals(6, statics.invoke(3));
    // Invoking a static method is expected to leave no instance behind.
    assertNull(statics.getInstance());
  }

  /**
   * 非公開のフィールドを読み取る.
   */
  @Test
  public void testGetField() {
    Target object = new SubTarget();
    // level is declared only on SubTarget, so the lookup must use the object's runtime class, not
    // the inferred type Target.
    assertEquals(2, new HiddenAccessor<>(object).getField("level"));

    // Reading this static field must not run the throwing constructor.
    assertEquals("label", new HiddenAccessor<>(NoInstance.class).getField("label"));
  }

  /**
   * 非公開のフィールドに書き込む.
   */
  @Test
  public void testSetField() {
    HiddenAccessor<Target> accessor = new HiddenAccessor<>(Target.class);
    accessor.setField("name", "written");
    // Writing an instance field through a class-built accessor is expected to create the instance
    // first.
    assertEquals("written", accessor.getInstance().name);

    HiddenAccessor<NoInstance> statics = new HiddenAccessor<>(NoInstance.class);
    // count is static, so the written value stays set for the rest of the run.
    statics.setField("count", 5);
    assertEquals(5, NoInstance.count);
    assertNull(statics.getInstance());
  }

  /**
   * 対象コードの例外がそのまま呼び出し元へ届く.
   */
  @Test
  public void testTargetExceptionReachesCaller() {
    assertEquals("constructor", assertThrows(IllegalStateException.class,
        () -> new HiddenAccessor<>(NoInstance.class).newInstance()).getMessage());

    HiddenAccessor<Target> accessor = new HiddenAccessor<>(Target.class);
    accessor.setMethod("broken");
    assertEquals("method",
        assertThrows(IllegalStateException.class, () -> accessor.invoke()).getMessage());
  }

  /**
   * リフレクションの失敗はテストを失敗させる.
   */
  @Test
  public void testReflectionFailureFailsTest() {
    HiddenAccessor<Target> accessor = new HiddenAccessor<>(Target.class);
    assertThrows(AssertionError.class, () -> accessor.setMethod("missing"));
    assertThrows(AssertionError.class, () -> accessor.getField("missing"));
    // No constructor was selected, so passing an argument is expected to fail.
    assertThrows(AssertionError.class, () -> accessor.newInstance("before setConstructor"));
    assertThrows(AssertionError.class, () -> accessor.invoke());
    assertThrows(AssertionError.class, () -> accessor.getField("name"));
  }
}
