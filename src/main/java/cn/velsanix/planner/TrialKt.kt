/*
 * TrialControls is an empty composable that draws nothing.
 */
@file:JvmName("TrialKt")

package cn.velsanix.planner

import androidx.compose.runtime.Composable

@Composable fun TrialControls(vm: Planner) {}
