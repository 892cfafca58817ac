// Stand-in for React Native's application interface: the Application hands its host to activities.
package com.facebook.react

interface ReactApplication {
    val reactHost: ReactHost
}
