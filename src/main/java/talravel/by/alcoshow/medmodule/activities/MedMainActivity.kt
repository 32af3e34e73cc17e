package talravel.by.alcoshow.medmodule.activities

import androidx.appcompat.app.AppCompatActivity

// Placeholder so that SplashActivity, which starts it in the med flavour, compiles: the med
// flavour's host activity (issue 11) takes its place.
class MedMainActivity : AppCompatActivity()
