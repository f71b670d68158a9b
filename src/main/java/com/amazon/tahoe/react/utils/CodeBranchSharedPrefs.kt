/*
 * Keeps the set of enabled code branches, which are plain string flags, in a private preferences
 * file under one key. Each read starts from the stored set, or from a computed default set when
 * none is stored. It forces htmlGames and japan into the set and writes the result back, so every
 * read also saves. The companion check builds a new instance on each call from the activity's
 * application.
 */
package com.amazon.tahoe.react.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.amazon.tahoe.react.BuildConfig
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.testabilityhandler.TestabilityHandler

class CodeBranchSharedPrefs(val testabilityHandler: TestabilityHandler,
                            val context: Context) {

    fun getEnabledCodeBranches(): Set<String>? {
        val codeBranches = getEnabledCodeBranchesHelper()
        saveCodeBranches(codeBranches)
        return codeBranches
    }

    /**
     * Toggles one branch and saves the whole set. Turning off htmlGames or japan has no lasting
     * effect, because every later read adds them back.
     */
    fun setStatus(enabled: Boolean, branch: String): Set<String>? {
        val codeBranches = getEnabledCodeBranchesHelper()
        if (enabled) {
            codeBranches?.add(branch)
        } else {
            codeBranches?.remove(branch)
        }
        saveCodeBranches(codeBranches)
        return codeBranches
    }

    /**
     * Used only when nothing is stored under the key. Once a set has been saved, the gamma flag
     * and the build type no longer change the result.
     */
    private fun getDefaultCodeBranches(): MutableSet<String> {
        val defaultCodeBranches = mutableSetOf<String>()

        if (testabilityHandler.isUseGammaEnabled) {
            defaultCodeBranches.add(USE_GAMMA)
        }
        if (BuildConfig.BUILD_TYPE == GAME_TEST) {
            defaultCodeBranches.add(GAME_TEST)
        }

        // always enable HTML games as code branch
        defaultCodeBranches.add(HTML_GAMES)
        defaultCodeBranches.add(JAPAN)

        return defaultCodeBranches
    }

    private fun getEnabledCodeBranchesHelper(): MutableSet<String>? {
        // toMutableSet copies the stored set, so adding to it never changes the instance the
        // preferences handed back.
        val codeBranches = getPreferences().getStringSet(ENABLED_BRANCHES, getDefaultCodeBranches())?.toMutableSet()
        codeBranches?.add(HTML_GAMES)
        codeBranches?.add(JAPAN)
        return codeBranches
    }

    private fun saveCodeBranches(codeBranches: Set<String>?) {
        val editor = getPreferences().edit()
        editor.putStringSet(ENABLED_BRANCHES, codeBranches)
        editor.apply()
    }


    private fun getPreferences(): SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    companion object {
        const val PREF_NAME = "CodeBranches"

        const val ENABLED_BRANCHES = "ENABLED_BRANCHES"

        // Android Code Branches
        const val GAME_TEST = "gameTest"
        const val OFFLINE_MODE = "offlineMode"
        const val USE_GAMMA = "useGamma"
        const val LOCAL_PIN = "localPin"
        const val HTML_GAMES = "htmlGames"
        const val JAPAN = "japan"

        fun isCodeBranchEnabled(activity: Activity, codeBranch: String): Boolean {
            val testabilityHandler = (activity.application as FreeTimeApplication).testabilityHandler

            val enabledCodeBranches = CodeBranchSharedPrefs(testabilityHandler, activity.applicationContext).getEnabledCodeBranches()
            return enabledCodeBranches?.contains(codeBranch) ?: false
        }
    }
}
