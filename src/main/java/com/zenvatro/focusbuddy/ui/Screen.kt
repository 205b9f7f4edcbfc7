/*
 * Names the three screens the study flow can show.
 */
package com.zenvatro.focusbuddy.ui

enum class Screen { Home, Active, Summary }
