/*
 * Status values parsed from the candidate-list response data.
 */
package com.lorbetec.service.migration

enum class CandidatesStatus { NORMAL, PENDING, FETCH_FAILED }
