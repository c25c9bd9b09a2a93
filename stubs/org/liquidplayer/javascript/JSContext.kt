// Stand-in for LiquidCore's JavaScript API (org.liquidplayer.javascript), which is not served: the
// calls the app makes, handed on to GraalJS so that scripts really run.
package org.liquidplayer.javascript

import org.graalvm.polyglot.Context
import org.graalvm.polyglot.PolyglotException
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable

class JSContext {
  internal val polyglot: Context = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build()
  private val global = polyglot.eval("js", "globalThis")
  private val string = global.getMember("String")
  private var exceptionHandler: IJSExceptionHandler? = null

  fun interface IJSExceptionHandler {
    fun handle(exception: JSException)
  }

  /** Script errors go to [handler] instead of being thrown. */
  fun setExceptionHandler(handler: IJSExceptionHandler?) {
    exceptionHandler = handler
  }

  fun evaluateScript(script: String): JSValue? = guard { JSValue(this, polyglot.eval("js", script)) }

  /**
   * A missing global comes back as JavaScript null, while LiquidCore gives undefined.
   */
  fun property(name: String): JSValue = JSValue(this, global.getMember(name) ?: polyglot.asValue(null))

  fun property(name: String, value: Any?) {
    global.putMember(name, if (value is JSValue) value.value else value)
  }

  internal fun stringOf(value: Value): String = string.execute(value).asString()

  internal fun <T> guard(block: () -> T): T? =
    try {
      block()
    } catch (e: PolyglotException) {
      val exception = JSException(e)
      exceptionHandler?.handle(exception) ?: throw exception
      null
    }
}

open class JSValue internal constructor(internal val context: JSContext, internal val value: Value) {
  /** As JavaScript's String(value). */
  override fun toString() = context.stringOf(value)

  fun toFunction() = JSFunction(context, value)
}

open class JSObject internal constructor(context: JSContext, value: Value) : JSValue(context, value)

open class JSFunction : JSObject {
  internal constructor(context: JSContext, value: Value) : super(context, value)

  /** A function whose calls from JavaScript reach this object's own method [methodName]. */
  constructor(context: JSContext, methodName: String) : this(context, MethodCall(context, methodName))

  private constructor(context: JSContext, call: MethodCall) : super(context, context.polyglot.asValue(call)) {
    call.target = this
  }

  /**
   * thiz is ignored, so the function runs without that receiver, and JSValue arguments are passed
   * as they are rather than unwrapped, while LiquidCore binds thiz as this and hands a JSValue
   * over as its JavaScript value.
   */
  fun call(thiz: JSObject?, vararg args: Any?): JSValue? = context.guard { JSValue(context, value.execute(*args)) }

  private class MethodCall(private val context: JSContext, private val name: String) : ProxyExecutable {
    lateinit var target: JSFunction

    override fun execute(vararg arguments: Value): Any? {
      val method = target.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }
      val types = method.parameterTypes
      val args: Array<Any?> = if (types.size == 1 && types[0].isArray) {
        arrayOf(Array(arguments.size) { JSValue(context, arguments[it]) })
      } else {
        Array(types.size) {
          val value = arguments.getOrNull(it) ?: context.polyglot.asValue(null)
          if (types[it] == JSObject::class.java) JSObject(context, value) else JSValue(context, value)
        }
      }
      return (method.invoke(target, *args) as? JSValue)?.value
    }
  }
}

/** A script's error; [error] holds what JavaScript threw. */
class JSException internal constructor(cause: PolyglotException) : RuntimeException(cause.message, cause) {
  val error = JSError(cause)
}

class JSError internal constructor(private val cause: PolyglotException) {
  fun stack(): String =
    cause.guestObject?.takeIf { it.hasMember("stack") }?.getMember("stack")?.toString() ?: cause.message.orEmpty()
}

open class JSTypedArray internal constructor(context: JSContext, value: Value) : JSObject(context, value) {
  fun buffer() = JSObject(context, value.getMember("buffer"))

  fun byteOffset() = value.getMember("byteOffset").asInt()

  fun byteLength() = value.getMember("byteLength").asInt()

  fun size() = value.arraySize.toInt()

  companion object {
    @JvmStatic
    fun from(obj: JSObject) = JSTypedArray(obj.context, obj.value)
  }
}

/** An Int8Array view of [length] bytes over [buffer], from [byteOffset]. */
class JSInt8Array(buffer: JSObject, byteOffset: Int, length: Int) : JSTypedArray(
  buffer.context,
  buffer.context.property("Int8Array").value.newInstance(buffer.value, byteOffset, length),
) {
  fun set(index: Int, value: Byte) {
    this.value.setArrayElement(index.toLong(), value)
  }
}
