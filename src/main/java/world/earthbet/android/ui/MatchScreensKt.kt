package world.earthbet.android.ui
