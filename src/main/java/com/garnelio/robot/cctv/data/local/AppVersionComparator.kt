/*
 * Decides whether a candidate app version is newer than the current one. `isNewer` first compares
 * the version names. Each name is parsed into a numeric core, a prerelease stage and an iteration,
 * and the names are compared core first, then stage, then iteration. Only when either name fails
 * to parse does it fall back to comparing the integer codes.
 */
package com.garnelio.robot.cctv.data.local

object AppVersionComparator {
    private const val ALPHA_STAGE = 0
    private const val BETA_STAGE = 1
    private const val RC_STAGE = 2
    private const val RELEASE_STAGE = 3
    /**
     * Accepts an optional leading v, dot-separated digits, and an optional suffix word with an
     * optional number. For example, "v1.2.0-rc.3" yields groups "1.2.0", "rc" and "3".
     */
    private val versionPattern = Regex("^\\s*[vV]?(\\d+(?:\\.\\d+)*)(?:[-_]?([A-Za-z]+)(?:[._-]?(\\d+))?)?\\s*$")

    fun isNewer(candidate: AppVersion, current: AppVersion): Boolean {
        // A null result means one of the names could not be parsed. Equal names return 0, which
        // gives false without consulting the codes.
        compareNames(candidate.name, current.name)?.let { result ->
            return result > 0
        }
        return candidate.code > current.code
    }

    private fun compareNames(candidate: String, current: String): Int? {
        val candidateVersion = parse(candidate) ?: return null
        val currentVersion = parse(current) ?: return null
        val coreComparison = compareNumberLists(candidateVersion.core, currentVersion.core)
        if (coreComparison != 0) return coreComparison
        // Stage outranks iteration, so 1.0-beta1 ranks above 1.0-alpha2.
        val stageComparison = candidateVersion.stage.compareTo(currentVersion.stage)
        if (stageComparison != 0) return stageComparison
        return candidateVersion.iteration.compareTo(currentVersion.iteration)
    }

    private fun parse(versionName: String): ParsedVersion? {
        val match = versionPattern.matchEntire(versionName) ?: return null
        // `toIntOrNull` returns null for a part too large for Int, such as "99999999999", and the
        // non-local return then rejects the whole name.
        val core = match.groupValues[1].split('.').map { it.toIntOrNull() ?: return null }
        val suffixName = match.groupValues[2]
        if (suffixName.isEmpty()) {
            // A release takes the release stage, so 1.2.0 ranks above 1.2.0-rc3.
            return ParsedVersion(core, Int.MAX_VALUE, RELEASE_STAGE)
        }
        // Any other suffix word, such as "1.0-dev", makes the name unparseable.
        val stage = when (suffixName.lowercase()) {
            "alpha" -> ALPHA_STAGE
            "beta" -> BETA_STAGE
            "rc" -> RC_STAGE
            else -> return null
        }
        // A missing suffix number counts as iteration 0, so "1.0-beta" equals "1.0-beta0".
        return ParsedVersion(core, match.groupValues[3].toIntOrNull() ?: 0, stage)
    }

    private fun compareNumberLists(first: List<Int>, second: List<Int>): Int {
        val maxSize = maxOf(first.size, second.size)
        for (index in 0 until maxSize) {
            // Missing trailing parts count as 0, so 1.2 equals 1.2.0.
            val comparison = first.getOrElse(index) { 0 }.compareTo(second.getOrElse(index) { 0 })
            if (comparison != 0) return comparison
        }
        return 0
    }

    private data class ParsedVersion(
        val core: List<Int>,
        val iteration: Int,
        val stage: Int
    )
}
