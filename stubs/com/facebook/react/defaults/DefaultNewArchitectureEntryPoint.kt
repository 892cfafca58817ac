// Stand-in for React Native's new-architecture switch; no renderer runs here.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    /**
     * Fixed at false here. React Native's value becomes true once load enables Fabric.
     */
    @JvmStatic
    val fabricEnabled: Boolean = false
}
