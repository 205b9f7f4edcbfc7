/*
 * Draws the study-timer interface as three Compose screens, switching among them on the screen
 * field of the view model's state flow. Each screen receives the same StudyUiState snapshot and
 * only reads it. User actions go back through StudyViewModel calls: setMinutes and startStudying
 * on the home screen, finishStudying when stopping early, and goHome from the summary. The home
 * screen also checks notification-listener access and can open the system settings page for it.
 */
package com.zenvatro.focusbuddy.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenvatro.focusbuddy.util.Permissions

@Composable
fun FocusBuddyApp(vm: StudyViewModel = viewModel()) {
    // collectAsState turns the state flow into Compose state, so every new emission recomposes
    // whichever screen is current.
    val state by vm.state.collectAsState()
    when (state.screen) {
        Screen.Home -> HomeScreen(state, vm)
        Screen.Active -> ActiveScreen(state, vm)
        Screen.Summary -> SummaryScreen(state, vm)
    }
}

@Composable
fun HomeScreen(state: StudyUiState, vm: StudyViewModel) {
    val ctx = LocalContext.current
    // This is a plain call during composition, not observed state, so the result refreshes only
    // when HomeScreen recomposes for some other reason.
    val granted = Permissions.isNotificationListenerEnabled(ctx)
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("FocusBuddy", fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("얼마나 집중할까?", fontSize = 16.sp)
        Spacer(Modifier.height(24.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("${state.plannedMinutes}분", fontSize = 64.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Row {
                // The chips are a fixed set of choices. A chip shows as selected only when
                // plannedMinutes equals its value, so any other planned value leaves all four
                // unselected.
                listOf(15, 30, 60, 90).forEach { m ->
                    FilterChip(
                        selected = state.plannedMinutes == m,
                        onClick = { vm.setMinutes(m) },
                        label = { Text("${m}분") },
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(40.dp))
        // The permission card appears only while listener access is missing and disappears on the
        // next recomposition after access is granted.
        if (!granted) {
            Card(modifier = Modifier.padding(8.dp)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("알림 수집 권한이 필요해", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text("공부 끝나고 놓친 알림을 한 번에 보여주려면 권한이 있어야 해. 데이터는 네 폰에만 저장돼.", fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = {
                        ctx.startActivity(Intent(Permissions.notificationListenerSettingsAction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }) { Text("권한 설정 열기") }
                }
            }
            Spacer(Modifier.height(16.dp))
        }
        // Starting is not gated on granted, so a session can begin without notification access.
        Button(onClick = { vm.startStudying() }, modifier = Modifier.size(width = 240.dp, height = 64.dp)) {
            Text("공부 시작", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun ActiveScreen(state: StudyUiState, vm: StudyViewModel) {
    // Integer division and remainder split the seconds, so 125 gives m=2 and s=5, shown as
    // "02:05". Sessions of 100 minutes or more widen the minutes field past two digits.
    val m = state.remainingSeconds / 60
    val s = state.remainingSeconds % 60
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(imageVector = Icons.Filled.NotificationsActive, contentDescription = null, modifier = Modifier.size(56.dp))
        Spacer(Modifier.height(16.dp))
        Text("집중 중", fontSize = 18.sp)
        Spacer(Modifier.height(12.dp))
        Text(String.format("%02d:%02d", m, s), fontSize = 88.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("받은 알림은 끝나면 한 번에 보여줄게", fontSize = 13.sp)
        Spacer(Modifier.height(48.dp))
        // Stopping early passes completed=false. This is the only way to end a session from this
        // screen.
        TextButton(onClick = { vm.finishStudying(completed = false) }) { Text("중단하기") }
    }
}

@Composable
fun SummaryScreen(state: StudyUiState, vm: StudyViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(40.dp))
        Text("수고했어!", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("${state.summaryMinutes}분 집중", fontSize = 16.sp)
        Spacer(Modifier.height(20.dp))
        Card(modifier = Modifier.padding(vertical = 4.dp)) {
            Column(modifier = Modifier.padding(14.dp)) {
                // Zero disturbances gets its own praise text. Any other count is shown in the
                // sentence with its number.
                if (state.summaryDisturbances == 0) {
                    Text("📱 폰을 한 번도 안 들었네", fontWeight = FontWeight.SemiBold)
                    Text("멋져. 다음에도 이렇게.", fontSize = 13.sp)
                } else {
                    Text("📱 폰을 ${state.summaryDisturbances}번 들었어", fontWeight = FontWeight.SemiBold)
                    Text("괜찮아, 다음엔 한 번 더 참아보자.", fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Adds up cnt across all summary entries. An empty summary gives 0, which matches the
        // empty-list message below.
        val totalCount = state.summary.sumOf { it.cnt }
        Text("공부하는 동안 알림 ${totalCount}개가 와있었어", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        Box(modifier = Modifier.fillMaxSize()) {
            // The 80dp bottom padding keeps the last rows from sitting under the home button,
            // which is aligned to the bottom of the same Box.
            LazyColumn(modifier = Modifier.fillMaxSize().padding(bottom = 80.dp)) {
                items(state.summary) { app ->
                    val name = app.appLabel ?: app.packageName.substringAfterLast('.')
                    Text("• $name (${app.cnt})", modifier = Modifier.padding(vertical = 2.dp))
                }
                // The empty-list message is added as a list item, so it scrolls inside the
                // LazyColumn like the rows.
                if (state.summary.isEmpty()) item { Text("깔끔했어. 알림 하나도 없었네!") }
            }
            // Returning home goes through the view model, which decides the next screen state.
            Button(onClick = { vm.goHome() }, modifier = Modifier.align(Alignment.BottomCenter)) {
                Text("홈으로", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
