package com.fenvavan.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenvavan.player.data.ContentKind
import com.fenvavan.player.data.ParentalControl
import com.fenvavan.player.data.Playlist

/** Raiz da interface: guarda a tela atual e leva o botão Voltar à tela anterior. */
@Composable
fun ChiuRoot(vm: ChiuViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    var screen by remember { mutableStateOf<Screen>(Screen.Home) }
    // The catalog keeps its loaded playlist and chosen category while a movie, a series or the
    // player is on screen, so coming back does not load it again.
    val catalog = remember { CatalogMemory() }
    BackHandler(enabled = screen != Screen.Home) { screen = previousScreen(screen) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (val current = screen) {
            Screen.Home -> HomeScreen(vm, state) { screen = it }
            Screen.Add -> AddScreen(vm, state) { screen = it }
            is Screen.ListMenu -> ListMenuScreen(current.playlist) { screen = it }
            is Screen.Settings -> SettingsScreen(vm, state, current.playlist) { screen = it }
            is Screen.Catalog -> CatalogScreen(vm, state, current, catalog) { screen = it }
            is Screen.Movie -> MovieScreen(vm, state, current) { screen = it }
            is Screen.Series -> SeriesScreen(vm, state, current) { screen = it }
            is Screen.Player -> PlayerScreen(vm, current) { screen = current.returnTo }
        }
    }
}

private fun previousScreen(screen: Screen): Screen = when (screen) {
    Screen.Home, Screen.Add, is Screen.ListMenu -> Screen.Home
    is Screen.Settings -> Screen.ListMenu(screen.playlist)
    is Screen.Catalog -> Screen.ListMenu(screen.playlist)
    is Screen.Movie -> Screen.Catalog(screen.playlist, MediaSection.MOVIES)
    is Screen.Series -> Screen.Catalog(screen.playlist, MediaSection.SERIES)
    is Screen.Player -> screen.returnTo
}

@Composable
internal fun Page(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        content()
    }
}

@Composable
internal fun Message(state: ChiuState) {
    state.message?.let { Text(it, color = Color(0xFFFFB6C8)) }
}

@Composable
private fun HomeScreen(vm: ChiuViewModel, state: ChiuState, go: (Screen) -> Unit) {
    Page("Chiu Player") {
        if (state.isSyncing) Text("Sincronizando com o painel…")
        if (state.authorized != true && state.deviceCode != null) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Código do aparelho: ${state.deviceCode}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    state.devicePassword?.let { Text("Senha: $it", fontSize = 20.sp) }
                    Text("ID: ${vm.internalDeviceId}")
                    Text("Cadastre este aparelho em ${ChiuViewModel.MANAGEMENT_URL}")
                }
            }
        }
        Message(state)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { go(Screen.Add) }) { Text("+ Adicionar lista") }
            OutlinedButton(onClick = { vm.syncRemote() }, enabled = !state.isSyncing) { Text("Sincronizar painel") }
        }
        if (state.playlists.isEmpty()) Text("Nenhuma lista salva.")
        state.playlists.forEach { playlist ->
            Card(Modifier.fillMaxWidth().clickable { go(Screen.ListMenu(playlist)) }) {
                Text(playlist.name, Modifier.padding(16.dp), fontSize = 20.sp)
            }
        }
    }
}

@Composable
private fun AddScreen(vm: ChiuViewModel, state: ChiuState, go: (Screen) -> Unit) {
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    Page("Adicionar lista") {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Endereço (URL)") }, singleLine = true)
        Message(state)
        Button(onClick = { if (vm.addPlaylist(name, url)) go(Screen.Home) }) { Text("Salvar") }
    }
}

@Composable
private fun ListMenuScreen(playlist: Playlist, go: (Screen) -> Unit) {
    Page(playlist.name) {
        Button(onClick = { go(Screen.Catalog(playlist, MediaSection.LIVE)) }) { Text(MediaSection.LIVE.label) }
        Button(onClick = { go(Screen.Catalog(playlist, MediaSection.MOVIES)) }) { Text(MediaSection.MOVIES.label) }
        Button(onClick = { go(Screen.Catalog(playlist, MediaSection.SERIES)) }) { Text(MediaSection.SERIES.label) }
        OutlinedButton(onClick = { go(Screen.Settings(playlist)) }) { Text(MediaSection.SETTINGS.label) }
    }
}

@Composable
private fun SettingsScreen(vm: ChiuViewModel, state: ChiuState, playlist: Playlist, go: (Screen) -> Unit) {
    var name by remember(playlist.id) { mutableStateOf(playlist.name) }
    var url by remember(playlist.id) { mutableStateOf(playlist.url) }
    Page("Configurações") {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Endereço (URL)") }, singleLine = true)
        Message(state)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = {
                vm.editPlaylist(playlist.id, name, url)
                vm.state.value.playlists.firstOrNull { it.id == playlist.id && it.name == name.trim() && it.url == url.trim() }
                    ?.let { go(Screen.ListMenu(it)) }
            }) { Text("Salvar") }
            OutlinedButton(onClick = { vm.removePlaylist(playlist.id); go(Screen.Home) }) { Text("Remover lista") }
        }
        ParentalSettings()
        Text("Histórico", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = { vm.clearPlaybackHistory(ContentKind.MOVIES) }) { Text("Limpar filmes vistos") }
            OutlinedButton(onClick = { vm.clearPlaybackHistory(ContentKind.SERIES) }) { Text("Limpar séries vistas") }
        }
    }
}

@Composable
private fun ParentalSettings() {
    val context = LocalContext.current
    val parental = remember { ParentalControl(context) }
    var pin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    Text("Controle parental", fontWeight = FontWeight.Bold)
    // result changes after every action, so the status is read again.
    result.let { Text(if (parental.enabled) "Ativado • ${parental.lockedCount()} canais bloqueados" else "Desativado") }
    OutlinedTextField(pin, { pin = it }, Modifier.fillMaxWidth(), label = { Text("PIN") }, singleLine = true)
    if (parental.enabled) OutlinedTextField(newPin, { newPin = it }, Modifier.fillMaxWidth(), label = { Text("Novo PIN") }, singleLine = true)
    result?.let { Text(it, color = Color(0xFFFFB6C8)) }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!parental.enabled) {
            Button(onClick = { result = if (parental.activate(pin)) "Controle parental ativado" else "O PIN precisa ter pelo menos 4 caracteres" }) { Text("Ativar controle parental") }
        } else {
            Button(onClick = { result = if (parental.changePin(pin, newPin)) "PIN alterado" else "PIN incorreto ou novo PIN com menos de 4 caracteres" }) { Text("Trocar PIN") }
            OutlinedButton(onClick = { result = if (parental.disable(pin)) "Controle parental desativado" else "PIN incorreto" }) { Text("Desativar") }
        }
    }
}
