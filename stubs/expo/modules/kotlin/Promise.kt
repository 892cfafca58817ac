// Stand-in for Expo's module runtime (the host that loads the app's native modules): the promise
// a JS caller gets back from an AsyncFunction.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?, cause: Throwable?)
}
