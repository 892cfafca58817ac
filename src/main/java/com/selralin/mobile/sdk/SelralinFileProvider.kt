/*
 * Declares SelralinFileProvider as a subclass of f_2 with no members of its own.
 */
package com.selralin.mobile.sdk

import U0.f_2

class SelralinFileProvider : f_2()
