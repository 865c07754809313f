/*
 * Runs a Spring Boot application whose one CommandLineRunner runs after the context starts. It
 * reads the CPS card with the PIN from configuration and prints the holder and activities. It then
 * creates a Vitale facade from the factory, reads the card without a CPS and prints the status and
 * beneficiaries. Both the CPS facade and the factory come from the context.
 */
package fr.solmedex.example;

import fr.jalbenex.vitale.VitaleFacade;
import fr.jalbenex.vitale.VitaleFacadeFactory;
import fr.jalbenex.vitale.model.Acknowledge;
import fr.jalbenex.vitale.utils.VitaleUtils;
import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.model.CpsCardInfo;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Does once what a caller of the libraries does, prints it, then keeps serving.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner readCards(CpsFacade cps, VitaleFacadeFactory vitaleFacadeFactory, @Value("${example.cps-pin}") String pin) {
        return args -> {
            cps.setPin(pin.toCharArray());
            CpsCardInfo card = cps.readInfo();
            System.out.println("CPS : " + card.getNamePs().getNomPatronymique() + " " + String.join(" ", card.getNamePs().getPrenoms())
                    + ", activités : " + card.getActivitiesPs().stream()
                            .map(activity -> activity.getStructRaisSoc() + " (facturation " + activity.getFacturationInfo().getIdFacturation() + ")")
                            .collect(Collectors.joining(", ")));

            // try-with-resources closes the facade even when the read throws.
            try (VitaleFacade vitale = vitaleFacadeFactory.create()) {
                Acknowledge ack = vitale.readVitaleWithoutCps();
                System.out.println("Vitale : " + ack.getStatus() + ", bénéficiaires : " + ack.getCardVitale().getData().getListeBenef().stream()
                        .map(benef -> benef.getIdent().getNom() + " " + benef.getIdent().getPrenom() + " (" + VitaleUtils.getDateNaissance(benef.getIdent()) + ")")
                        .collect(Collectors.joining(", ")));
            }
        };
    }
}
