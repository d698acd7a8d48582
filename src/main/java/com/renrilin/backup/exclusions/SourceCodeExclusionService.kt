package com.renrilin.backup.exclusions

/** The source code exclusion of the authorized tier, over every kind of source tree it knows. */
interface SourceCodeExclusionService : SourceCodeExclusion
