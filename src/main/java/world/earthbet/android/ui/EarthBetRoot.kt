/*
 * Composables for the app's root, hub, account sheet and world screens. EarthBetRoot collects the
 * AuthViewModel state and keeps the intro, open-universe and account-sheet flags. It puts the
 * avatar lookup and the current pseudo into composition locals, then hands the state holders to
 * EarthBetRootContent. HubScreen places the entries of worlds as WorldCard tiles by fixed
 * position, so the list's order decides which slot each world takes, and a tap sends that world's
 * id to onWorld. NeutralAvatar reads the avatar lookup that EarthBetRoot provides, and
 * UniverseScreen shows one world's emblem and title with a button back to the hub.
 */
package world.earthbet.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import world.earthbet.android.R
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import world.earthbet.android.data.AuthViewModel
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import world.earthbet.android.data.Account
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material.icons.automirrored.filled.ArrowBackIos
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset

// The root UI's shared pieces: the list of worlds, the brand header row, and a headline title
// whose last character is accented.
internal val worlds: List<World> = listOf(
    World("seismic", "Seismic", "Le monde en direct", R.drawable.seismic_rings, IosSymbols.ecg, EB.bright),
    World("games", "Games", "Joue entre amis", R.drawable.bg_games, Icons.Filled.SportsEsports, EB.games),
    World("sports", "Sports", "Paris et direct", R.drawable.bg_sports, IosSymbols.court, Color(0xFF4C8DFF)),
    World("casino", "Casino", "Slots, tables, live", R.drawable.bg_casino, IosSymbols.spade, Color(0xFFE3B55B)),
    World("predict", "Predict", "Prédis ce qui va arriver", R.drawable.bg_predict, IosSymbols.uptrend, Color(0xFF9A8BFF))
)

/**
 * Header row: a globe (the coral variant when games is true), the wordmark, then the trailing
 * content pushed to the right edge.
 */
@Composable
fun Brand(modifier: Modifier = Modifier, games: Boolean = false, trailing: @Composable () -> Unit = {}) {
    // The row is at least 56dp tall, so a short trailing slot does not shrink the header.
    Row(modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Image(painterResource(if (games) R.drawable.globe_coral else R.drawable.globe), null, Modifier.size(32.dp))
        Spacer(Modifier.width(10.dp))
        // requiredSize ignores this box's 82.55dp width, so the wordmark is drawn 118.55dp wide.
        // It is centred on the box and spills 18dp past each side before the -2dp shift, yet only
        // 82.55dp count toward the row's layout.
        Box(Modifier.width(82.55.dp).height(48.dp), contentAlignment = Alignment.TopStart) {
            Image(
                painterResource(R.drawable.wordmark), "EARTHBET",
                Modifier.requiredSize(118.55.dp, 48.dp).offset(x = (-2).dp)
            )
        }
        // The weighted spacer takes all free width, so trailing always sits at the far right,
        // however wide it is.
        Spacer(Modifier.weight(1f))
        trailing()
    }
}

/**
 * Appends a single "." in the accent colour after the title, so "Hub" renders as "Hub." with only
 * the dot tinted. large switches from headlineMedium to headlineLarge.
 */
@Composable
fun DottedTitle(title: String, modifier: Modifier = Modifier, large: Boolean = false, accent: Color = EB.bright) {
    val anno = buildAnnotatedString { append(title); withStyle(SpanStyle(accent)) { append(".") } }
    Text(anno, modifier, style = if (large) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineMedium)
}

/**
 * A 48dp square icon button that calls onBack on tap. The auto-mirrored arrow flips to point right
 * in right-to-left layouts.
 */
@Composable
fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = null,
            tint = EB.fg
        )
    }
}

/**
 * Racine de l'app : l'intro, puis la restauration de session, l'authentification,
 * le hub et les univers, dessinés par [EarthBetRootContent].
 */
@Composable
fun EarthBetRoot(vm: AuthViewModel = viewModel()) {
    // Collection runs only while the lifecycle is at least STARTED. Reading auth.value below
    // subscribes each reader to later updates.
    val auth = vm.state.collectAsStateWithLifecycle()

    // Cycle d'intro : une fois introReadyAt pose, introWarm suit
    // apres 900 ms.
    val introGone = rememberSaveable { mutableStateOf(false) }
    // Unlike introGone, this flag and the next two use plain remember, so they return to false
    // after recreation while introGone stays saved. After a rotation, the intro stays gone even
    // though these flags restart.
    val introFading = remember { mutableStateOf(false) }
    val introWarm = remember { mutableStateOf(false) }
    val introReadyAt = remember { mutableStateOf(false) }
    // Keyed on the flag's value: when it turns true, the effect waits 900 ms before setting
    // introWarm. If the flag drops back to false first, the coroutine is cancelled and introWarm
    // is not set. Nothing here ever sets introWarm back to false.
    LaunchedEffect(introReadyAt.value) {
        if (introReadyAt.value) {
            delay(900)
            introWarm.value = true
        }
    }

    val account = auth.value.account

    // Navigation arriere : l'univers ouvert est reinitialise a chaque
    // changement de compte, et le retour le referme tant que le compte
    // n'est pas ouvert.
    val universe = rememberSaveable(account?.id) { mutableStateOf<String?>(null) }
    // Saved across recreation but not keyed on the account, so a change of account leaves this
    // flag as it was, while universe is reset to null.
    val accountOpen = rememberSaveable { mutableStateOf(false) }
    // When disabled (no universe open, or the account sheet open), this handler does not consume
    // back presses. They go to the next registered handler or to the activity's default.
    BackHandler(enabled = universe.value != null && !accountOpen.value, onBack = { universe.value = null })

    // Requetes d'avatar + pseudo local fournis aux composants.
    val appContext = LocalContext.current
    // The lambda is invoked while NeutralAvatar composes, so reading auth.value here makes that
    // caller recompose when the state changes. A new avatarRevision thus leads to a fresh
    // vm.avatarRequest for the same name.
    val requestAvatar = { name: String ->
        auth.value.avatarRevision // lecture de la revision d'avatar courante
        vm.avatarRequest(appContext, name)
    }

    // With no account signed in, LocalMyPseudo receives an empty string rather than null.
    CompositionLocalProvider(
        LocalAvatarRequest provides requestAvatar,
        LocalMyPseudo provides (auth.value.account?.pseudo ?: "")
    ) {
    Surface(modifier = Modifier.fillMaxSize(), color = EB.bg) {
        // EarthBetRootContent gets the state holders themselves rather than their values, so it
        // can both read and write them. The value it returns is invoked at once as composable
        // content.
        EarthBetRootContent(introGone, accountOpen, universe, auth, introFading, introWarm, vm, introReadyAt)()
    }
    } // CompositionLocalProvider
}

// Circular avatar: shows the name's initial, covered by the avatar image when one is available.
@Composable
fun NeutralAvatar(name: String, size: Dp = 38.dp) {
    // The circle clip applies to everything inside, so the avatar image is cropped to the same
    // circle as the background and border.
    Box(
        Modifier.size(size).clip(CircleShape).background(Color.White.copy(alpha = .10f))
            .border(1.dp, Color.White.copy(alpha = .16f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The initial's size is 40% of the avatar size, truncated to an Int: 38dp gives 15 and
        // 88dp gives 35. An empty name gives an empty string, so no letter is drawn.
        Text(name.take(1).uppercase(), style = bodyStyle((size.value * 0.40f).toInt(), FontWeight.SemiBold), color = Color.White.copy(alpha = .92f))
        // When the lookup returns null, only the initial shows. Otherwise the image is drawn after
        // the text, so it covers the letter once it paints.
        LocalAvatarRequest.current(name)?.let {
            AsyncImage(
                model = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Centred column of account details: an 88dp avatar, the pseudo, an optional full name, the email
 * and a provider badge. Below them sit the sign-out pill and a close link. Both actions only call
 * the given callbacks.
 */
@Composable
internal fun AccountSheet(
    account: Account, onClose: () -> Unit,
    onSignOut: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        NeutralAvatar(name = account.pseudo, size = 88.dp)
        Text(
            account.pseudo,
            modifier = Modifier.padding(top = 16.dp),
            style = displayStyle(26), color = Color.White
        )
        // Skipped when fullName is empty, so the email then follows the pseudo directly.
        if (account.fullName.isNotEmpty()) Text(
            account.fullName,
            modifier = Modifier.padding(top = 4.dp),
            style = bodyStyle(16, FontWeight.Medium),
            color = Color.White.copy(alpha = 0.80f)
        )
        Text(
            account.email,
            modifier = Modifier.padding(top = 2.dp),
            style = bodyStyle(14), color = EB.secondary
        )
        // Provider badge, plus a marker for test accounts
        Row(
            modifier = Modifier.padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A 7dp dot in EB.bright that marks the provider line.
            Box(
                Modifier.size(7.dp).background(EB.bright, CircleShape)
            )
            Text(
                "Connecté avec ${account.providerLabel}",
                style = bodyStyle(13, FontWeight.Medium), color = Color.White.copy(alpha = 0.80f)
            )
            // The test marker appears only when account.isTest is true.
            if (account.isTest) Text(
                "COMPTE DE TEST",
                modifier = Modifier.background(EB.jade.copy(alpha = 0.18f), CircleShape)
                    .padding(horizontal = 7.dp, vertical = 3.dp),
                style = bodyStyle(9, FontWeight.SemiBold), color = EB.bright,
                letterSpacing = 0.8.sp
            )
        }
        Spacer(Modifier.height(48.dp))
        // navigationBarsPadding adds the system navigation bar inset on top of the 16dp bottom
        // padding, so the buttons stay clear of the bar.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Sign-out button on a glass pill
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp)
                    .glass(CircleShape).pressable(onClick = onSignOut),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Logout, null, tint = Color.White,
                    modifier = Modifier.size(18.dp)
                )
                Text(
                    "Se déconnecter", style = bodyStyle(16, FontWeight.SemiBold),
                    color = Color.White
                )
            }
            // close button under the sign-out button
            Text(
                "Fermer",
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).pressable(onClick = onClose)
                    .wrapContentHeight(),
                style = bodyStyle(15, FontWeight.Medium),
                color = EB.secondary,
                textAlign = TextAlign.Center
            )
        }
    }
}

// Lays out the header, title, world cards and footer in a column, switching to a
// scrollable layout with fixed card heights when the screen is short or the font scale is large.
@Suppress("LongMethod", "CyclomaticComplexMethod")
@Composable
fun HubScreen(
    pseudo: String,
    animateIn: Boolean = false,
    revealed: Boolean = true,
    onAccount: () -> Unit,
    onWorld: (String) -> Unit,
) {
    // BoxWithConstraints exposes maxHeight, which decides between the weighted layout and the
    // scrolling layout.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Clamped to at least 1, so a user font scale below default never shrinks the scrolling
        // card heights below 150, 124 and 90dp.
        val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        // For example, 700dp of height at scale 1.15 fits. A height of 640dp, or a scale of 1.3,
        // falls back to scrolling.
        val fits = maxHeight >= 660.dp && fontScale <= 1.2f
        // Fixed layout: the cards share whatever height is left after the header, title, spacers
        // and footer.
        if (fits) {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 12.dp),
            ) {
                HubHeader(revealed, animateIn, onAccount, pseudo)
                Spacer(Modifier.height(24.dp))
                HubTitle(revealed, animateIn, pseudo)
                Spacer(Modifier.height(18.dp))
                // The weights 1.25, 1.25, 1, 0.75 divide the height left after the three 12dp
                // gaps. With 461dp available, 425dp remain, giving 125, 125, 100 and 75dp.
                Column(
                    Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The cards read worlds by index 0 to 4, so the list must hold at least five
                    // entries. The same index is passed to cascadeIn for each card.
                    WorldCard(
                        worlds[0],
                        Modifier.weight(1.25f).fillMaxWidth().cascadeIn(0, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                    WorldCard(
                        worlds[1],
                        Modifier.weight(1.25f).fillMaxWidth().cascadeIn(1, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                    // The two compact cards split the row's width equally, and fillMaxHeight
                    // stretches each to the row's weighted height.
                    Row(
                        Modifier.weight(1f).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        WorldCard(
                            worlds[2],
                            Modifier.weight(1f).fillMaxHeight().cascadeIn(2, revealed, animateIn),
                            compact = true,
                            onWorld,
                        )
                        WorldCard(
                            worlds[3],
                            Modifier.weight(1f).fillMaxHeight().cascadeIn(3, revealed, animateIn),
                            compact = true,
                            onWorld,
                        )
                    }
                    WorldCard(
                        worlds[4],
                        Modifier.weight(0.75f).fillMaxWidth().cascadeIn(4, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                }
                Spacer(Modifier.height(16.dp))
                HubFooter(revealed, animateIn)
            }
        } else {
            // Scrolling layout: the column grows with its content, so card heights are fixed
            // values scaled by fontScale instead of weights.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 16.dp),
            ) {
                HubHeader(revealed, animateIn, onAccount, pseudo)
                Spacer(Modifier.height(30.dp))
                HubTitle(revealed, animateIn, pseudo)
                Spacer(Modifier.height(22.dp))
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // At scale 1.3 the wide cards are 195dp tall, the compact ones 161.2dp and the
                    // last 117dp.
                    WorldCard(
                        worlds[0],
                        Modifier.fillMaxWidth().height((150 * fontScale).dp).cascadeIn(0, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                    WorldCard(
                        worlds[1],
                        Modifier.fillMaxWidth().height((150 * fontScale).dp).cascadeIn(1, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                    // Width stays bounded inside the scroll, so weights still split this row into
                    // two equal halves.
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        WorldCard(
                            worlds[2],
                            Modifier.weight(1f).height((124 * fontScale).dp).cascadeIn(2, revealed, animateIn),
                            compact = true,
                            onWorld,
                        )
                        WorldCard(
                            worlds[3],
                            Modifier.weight(1f).height((124 * fontScale).dp).cascadeIn(3, revealed, animateIn),
                            compact = true,
                            onWorld,
                        )
                    }
                    WorldCard(
                        worlds[4],
                        Modifier.fillMaxWidth().height((90 * fontScale).dp).cascadeIn(4, revealed, animateIn),
                        compact = false,
                        onWorld,
                    )
                }
                Spacer(Modifier.height(22.dp))
                HubFooter(revealed, animateIn)
            }
        }
    }
}

// Draws one world tile with its artwork, gradient, icon and label, in a compact or a full-width layout.
@Composable
fun WorldCard(world: World, modifier: Modifier, compact: Boolean, onWorld: (String) -> Unit) {
    // The rounded shape is reused for the clip and the border, so both follow the same 28dp
    // corners.
    val shape = RoundedCornerShape(28.dp)
    // Clipping comes before the background and the content, so the scaled artwork below is trimmed
    // to the rounded card. A press reports only world.id to onWorld.
    Box(
        modifier = modifier
            .clip(shape)
            .background(EB.surface)
            .border(1.dp, Brush.linearGradient(listOf(Color.White.copy(0.24f), Color.White.copy(0.05f), Color.White.copy(0.10f))), shape)
            .pressable(haptic = true) { onWorld(world.id) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Zoom applied to the artwork for three ids; any other id keeps scale 1.
        val artworkScale = when (world.id) {
            "games" -> 1.15f
            "predict" -> 1.20f
            "seismic" -> 1.45f
            else -> 1f
        }
        // Crop fills the card first, then graphicsLayer enlarges the drawing beyond the card
        // bounds. The parent's clip cuts off the overflow.
        Image(
            painter = painterResource(world.artwork),
            contentDescription = null,
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    // The "games" artwork is mirrored horizontally.
                    scaleX = if (world.id == "games") -artworkScale else artworkScale
                    // The same scale on both axes keeps the artwork's proportions.
                    scaleY = artworkScale
                    // The pivot sits at the left edge, so enlarged art grows rightwards. For
                    // mirrored "games" art at s=1.15, the pivot x is 1.15/2.15≈0.535 of the width.
                    // The original left edge then lands at 1.15 widths and the right edge at 0, so
                    // the flipped image still starts at the card's left edge, like the others.
                    transformOrigin = TransformOrigin(
                        if (world.id == "games") artworkScale / (1f + artworkScale) else 0f,
                        0.5f,
                    )
                },
            contentScale = ContentScale.Crop,
        )
        // A scrim over the art: compact cards darken towards the bottom, where the label sits.
        // Wide cards darken towards the left, behind the icon and label.
        Box(
            Modifier.matchParentSize().background(
                if (compact) Brush.verticalGradient(listOf(Color.Black.copy(0.10f), EB.bg.copy(0.97f)))
                else Brush.horizontalGradient(listOf(EB.bg.copy(0.97f), EB.bg.copy(0.78f), Color.Black.copy(0.15f)))
            )
        )
        if (compact) {
            // SpaceBetween pins the icon to the top and the label to the bottom of the compact
            // card.
            Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Icon(world.icon, null, Modifier.size(24.dp), tint = Color.White.copy(0.92f))
                WorldLabel(world, compact = true)
            }
        } else {
            Row(Modifier.align(Alignment.CenterStart).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // A fixed 34dp slot centres the 28dp icon, so the titles start at the same x on
                // every wide card.
                Box(Modifier.width(34.dp), contentAlignment = Alignment.Center) {
                    Icon(world.icon, null, Modifier.size(28.dp), tint = Color.White.copy(0.92f))
                }
                WorldLabel(world, compact = false)
            }
        }
    }
}

@Composable
private fun WorldLabel(world: World, compact: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        // Compact cards use a 19 title size against 22 on wide cards, with the subtitle in the
        // secondary colour below.
        Text(world.title, style = displayStyle(if (compact) 19 else 22), fontWeight = FontWeight.Black)
        Text(world.subtitle, color = EB.secondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun BackToHubButton(onBack: () -> Unit) {
    // Padding comes after glass and pressable, so the pill and its press area include the 14dp
    // side padding. The semantics block gives the whole row one description in place of its
    // unlabelled icon and image.
    Row(
        Modifier
            .height(40.dp)
            .glass(CircleShape)
            .pressable(onClick = onBack)
            .semantics { contentDescription = "Retour à EARTHBET" }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The back arrow is nudged 2dp to the right inside its 13dp box.
        Icon(Icons.AutoMirrored.Filled.ArrowBackIos, null, Modifier.size(13.dp).offset(x = 2.dp), tint = Color.White)
        Image(painterResource(R.drawable.globe), null, Modifier.size(22.dp))
        Text("EARTHBET", style = bodyStyle(15, FontWeight.SemiBold), color = Color.White)
    }
}

// Draws a radial backdrop, a top row with the back button, a centred emblem,
// and a title with a caption.
@Composable
fun UniverseScreen(world: World, onBack: () -> Unit) {
    // drawBehind paints a radial glow in the world's accent at 28% alpha, fading to transparent.
    // Its centre is at the top middle and its radius is 420dp converted to pixels for the current
    // density.
    Box(
        Modifier.fillMaxSize().drawBehind {
            drawRect(
                Brush.radialGradient(
                    colors = listOf(world.accent.copy(alpha = .28f), Color.Transparent),
                    center = Offset(size.width / 2, 0f),
                    radius = 420.dp.toPx(),
                ),
            )
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                BackToHubButton(onBack = onBack)
            }

            // With weights 1 here and 2 at the bottom, free height splits one third above and two
            // thirds below the emblem block. For 600dp free, that is 200dp above and 400dp below,
            // so the block sits above the centre.
            Spacer(Modifier.weight(1f))

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Two stacked copies of the icon: a blurred one at 55% alpha under a sharp one,
                // giving a glow. Unbounded lets the blur spread past the 50dp bounds instead of
                // being clipped.
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        world.icon,
                        null,
                        Modifier.size(50.dp).blur(18.dp, BlurredEdgeTreatment.Unbounded).alpha(.55f),
                        world.accent,
                    )
                    Icon(world.icon, null, Modifier.size(50.dp), world.accent)
                }
                // Same trailing-dot pattern as DottedTitle, but with the dot in world.accent,
                // white title text and displayStyle(40).
                Text(
                    buildAnnotatedString {
                        append(world.title)
                        withStyle(SpanStyle(color = world.accent)) { append(".") }
                    },
                    color = Color.White,
                    style = displayStyle(40),
                )
                Text(
                    "Cet univers aura sa propre app.",
                    color = EB.secondary,
                    style = bodyStyle(15),
                )
            }

            Spacer(Modifier.weight(2f))
        }
    }
}
