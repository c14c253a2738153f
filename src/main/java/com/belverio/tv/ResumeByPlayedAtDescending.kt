/*
 * Sorts resumes newest first: a larger playedAtMs comes earlier, and equal timestamps compare as
 * zero.
 */
package com.belverio.tv

private class ResumeByPlayedAtDescending : Comparator<Resume> {
    override fun compare(
        a: Resume,
        b: Resume,
    ): Int = b.playedAtMs.compareTo(a.playedAtMs)
}
