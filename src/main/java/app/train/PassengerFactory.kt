/*
 * Builds seated men from ManFactory: an engineer with the ENGINEER role and ordinary passengers.
 * Both face direction 1, take the Sit pose and have the drinkUp action disabled. Passengers are
 * named passenger, the name CarriageView.refreshCarriage filters on to dispose them. The companion
 * exposes a fixed curve keyed by hour of the day.
 */
package app.train

import app.crowd.MenDensityController
import app.curve.Curve
import app.curve.CurvePoint
import app.man.Man
import app.man.ManFactory
import app.man.ManRole

class PassengerFactory(private val manFactory: ManFactory, private val menDensityController: MenDensityController) {
    fun createEngineer(): Man {
        val p = this.manFactory.createNamed("gentleman")
        p.name = "engineer"
        p.role = ManRole.ENGINEER
        p.isSeated = true
        p.isPassenger = false
        p.direction = 1
        p.applyDirection()
        p.body.selectPose("Sit")
        p.body.poseController.actions.disable("drinkUp")
        return p
    }

    fun createPassenger(): Man {
        val p = this.manFactory.create(6)
        p.name = "passenger"
        p.isSeated = true
        p.isPassenger = true
        p.direction = 1
        p.applyDirection()
        p.body.selectPose("Sit")
        p.body.poseController.actions.disable("drinkUp")
        return p
    }

    companion object {
        // points by hour of the day
        private val defaultCurve = Curve(arrayOf(
                CurvePoint(0F, 0.16666667F),
                CurvePoint(1F, 0.083333336F),
                CurvePoint(5F, 0.083333336F),
                CurvePoint(7F, 0.6666667F),
                CurvePoint(8F, 1F),
                CurvePoint(9F, 0.6666667F),
                CurvePoint(10F, 0.33333334F),
                CurvePoint(17F, 0.5F),
                CurvePoint(18F, 1F),
                CurvePoint(18.5F, 1F),
                CurvePoint(19F, 0.75F),
                CurvePoint(22F, 0.41666666F),
                CurvePoint(23F, 0.16666667F)
        ))
        /**
         * The curve's values peak at 1 at hours 8 and 18 to 18.5, and fall to about 0.083 between
         * hours 1 and 5.
         */
        @JvmStatic
        val spawnCurve: Curve

        init {
            // spawnCurve is assigned once here and always holds defaultCurve.
            this.spawnCurve = defaultCurve
        }
    }
}
